/*
 * Row controls and edits for the pantry rows: each edit changes the item found by pantry.find in a
 * copy of the list, saves that copy and sets it as the list state, as VorratActivity's update does.
 */
package cc.zallarex.essensplan.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import cc.zallarex.essensplan.data.Pantry
import cc.zallarex.essensplan.data.Pantry.Item

/** Minus and plus around a text. */
@Composable
fun Stepper(text: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onMinus) { Icon(Icons.Default.Remove, "weniger") }
        Text(text)
        IconButton(onPlus) { Icon(Icons.Default.Add, "mehr") }
    }
}

internal fun editPantry(pantry: Pantry, item: Item, listState: MutableState<List<Item>>, change: (Item) -> Unit) {
    val m = listState.value.toMutableList()
    pantry.find(m, item.name)?.let(change)
    pantry.save(m)
    listState.value = m
}

/** Checked means in stock, so unchecking marks the item empty. */
internal class PantryCheckboxChange(
    private val pantry: Pantry,
    private val item: Item,
    private val listState: MutableState<List<Item>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = editPantry(pantry, item, listState) { it.empty = !checked }
}

/** One piece less, never below zero. */
internal class PantryQtyDecrease(
    private val pantry: Pantry,
    private val item: Item,
    private val listState: MutableState<List<Item>>,
) : () -> Unit {
    override fun invoke() = editPantry(pantry, item, listState) { it.qty = (it.qty - 1).coerceAtLeast(0.0) }
}

/** One piece more. */
internal class PantryQtyIncrease(
    private val pantry: Pantry,
    private val item: Item,
    private val listState: MutableState<List<Item>>,
) : () -> Unit {
    override fun invoke() = editPantry(pantry, item, listState) { it.qty += 1 }
}
