/*
 * Draws one pantry row for a lazy list index. The item's name fills the free width, and a stepper
 * at the end shows its quantity against its minimum. The decrease and increase handlers are each
 * built from pantry, the item and listState, and are remembered per pantry and item.
 */
package cc.zallarex.essensplan.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cc.zallarex.essensplan.data.Pantry
import cc.zallarex.essensplan.data.Pantry.Item

internal class PantryStepperRow(
    private val items: List<Item>,
    private val activity: VorratActivity,
    private val pantry: Pantry,
    private val listState: MutableState<List<Item>>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name all the width the stepper leaves, which pushes the stepper
            // to the right edge.
            Text(text = item.name, modifier = Modifier.weight(1f))
            // Shows "qty / minQty unit"
            Stepper(
                activity.fmt(item.qty) + " / " + activity.fmt(item.minQty) + " " + item.unit,
                remember(pantry, item) { PantryQtyDecrease(pantry, item, listState) },
                remember(pantry, item) { PantryQtyIncrease(pantry, item, listState) },
            )
        }
    }
}
