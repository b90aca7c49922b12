/*
 * Renders one pantry list row: it takes the entry at the given index, shows its name filling the
 * free width, and places a stepper after it with the quantity and unit. The minus and plus
 * callbacks pass the pantry, the entry and the shared list state to the activity's decrease and
 * increase methods.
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

/**
 * Rendert eine einzelne Vorrat-Zeile (Name + Stepper) für den Eintrag an der
 * übergebenen Position der Liste.
 */
internal class VorratItemContent(
    private val items: List<Pantry.Item>,
    private val activity: VorratActivity,
    private val pantry: Pantry,
    private val listState: MutableState<List<Pantry.Item>>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Reads from the list given at construction, not from listState; an index outside that
        // list throws IndexOutOfBoundsException.
        val item = items[index]
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
            )
            // The label is fmt's output for the quantity, then a single space, then the unit.
            val qtyStr = activity.fmt(item.qty) + " " + item.unit
            // Callbacks bleiben über Rekompositionen stabil, solange Vorrat, Eintrag und Activity gleich sind
            val onMinus = remember<() -> Unit>(pantry, item, activity) {
                { activity.decrease(pantry, item, listState) }
            }
            val onPlus = remember<() -> Unit>(pantry, item, activity) {
                { activity.increase(pantry, item, listState) }
            }
            Stepper(qtyStr, onMinus, onPlus)
        }
    }
}
