/*
 * Draws one pantry row for a lazy list index. The item at that index in items appears as a
 * checkbox, ticked while it is not empty, beside its name. Changes go to a handler built from
 * pantry, the item and listState.
 */
package cc.zallarex.essensplan.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import cc.zallarex.essensplan.data.Pantry
import cc.zallarex.essensplan.data.Pantry.Item

internal class PantryCheckboxRow(
    private val items: List<Item>,
    private val pantry: Pantry,
    private val listState: MutableState<List<Item>>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // remember is keyed on pantry and item, so each item keeps one handler across
        // recompositions. A new handler is built only when either key changes.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Checked while the item is still in stock
            Checkbox(
                checked = !item.empty,
                onCheckedChange = remember(pantry, item) { PantryCheckboxChange(pantry, item, listState) },
            )
            Text(item.name)
        }
    }
}
