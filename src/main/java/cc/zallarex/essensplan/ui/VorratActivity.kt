/*
 * Shows the pantry list of Pantry.items() as an editable Compose screen, and picks
 * each row's controls from the item's unit. The list is loaded once into remembered state. Every
 * button or switch goes through update, which copies the list, changes the matching item found by
 * pantry.find, saves it and then swaps the state so the rows recompose. step and fmt supply the
 * increment size and the quantity text.
 */
package cc.zallarex.essensplan.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cc.zallarex.essensplan.data.Pantry

class VorratActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A single Pantry instance is created before setContent, so every click lambda below
        // loads, finds and saves through it.
        val pantry = Pantry(this)
        setContent {
            // Surface gives the rows the dark scheme's text colour
            MaterialTheme(colorScheme = darkColorScheme()) { Surface {
                // remember keeps the loaded list across recompositions, so load runs only when
                // this content first composes; later changes reach the screen only by assigning
                // list.
                var list by remember { mutableStateOf(pantry.items(), neverEqualPolicy()) }
                // Edits a copy of the list, saves it and then shows it
                fun update(mut: (MutableList<Pantry.Item>) -> Unit) {
                    // The edit changes the same Item objects that the old list holds, so the old
                    // and new lists compare equal; neverEqualPolicy makes every assignment below
                    // count as a change. Saving comes first, so what is stored matches what is then
                    // shown.
                    val m = list.toMutableList(); mut(m); pantry.save(m)
                    list = m
                }
                LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)
                    .padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item { Text("Vorrat", style = MaterialTheme.typography.headlineSmall) }
                    item {
                        Text("Merk dir alles als bekannt. Nur noch Benötigtes auf der Einkaufsliste; für den Rest planen wir Vorrat-Rezepte ein.",
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // Item names serve as LazyColumn keys, so names must be unique in the list,
                    // because duplicate keys make LazyColumn throw.
                    items(list, key = { it.name }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(it.name, Modifier.weight(1f))
                            // "g" and "ml" get minus and plus buttons in steps of 100 with a unit
                            // label, an empty unit and staples ("Vorrat") get an in-stock switch, and any other unit
                            // counts in steps of one.
                            when (it.unit) {
                                "g", "ml" -> {
                                    // Used-up items that are neither staples nor have a minimum are dropped
                                    IconButton({ update { d -> pantry.find(d, it.name)?.let { it.qty = (it.qty - step(it.unit)).coerceAtLeast(0.0) }; d.removeAll { it.qty <= 0 && !it.staple && it.minQty == 0.0 } } }) { Icon(Icons.Default.Remove, null) }
                                    // For example, 150 g minus one step leaves 50, and the next
                                    // press clamps to 0 instead of -50.
                                    Text(fmt(it.qty), Modifier.width(56.dp), textAlign = TextAlign.Center)
                                    IconButton({ update { d -> pantry.find(d, it.name)?.let { it.qty += step(it.unit) } } }) { Icon(Icons.Default.Add, null) }
                                    Text(it.unit, Modifier.width(36.dp))
                                }
                                "", "Vorrat" -> {
                                    // The switch is on while the item is not marked empty, and
                                    // turning it off sets empty to true.
                                    Switch(checked = !it.empty, onCheckedChange = { v -> update { d -> pantry.find(d, it.name)?.let { it.empty = !v } } })
                                }
                                else -> {
                                    // Counted items clamp at zero like weights, but this branch
                                    // never removes them from the list.
                                    IconButton({ update { d -> pantry.find(d, it.name)?.let { it.qty = (it.qty - 1).coerceAtLeast(0.0) } } }) { Icon(Icons.Default.Remove, null) }
                                    Text(fmt(it.qty), Modifier.width(56.dp), textAlign = TextAlign.Center)
                                    IconButton({ update { d -> pantry.find(d, it.name)?.let { it.qty += 1 } } }) { Icon(Icons.Default.Add, null) }
                                }
                            }
                        }
                    }
                    // This hint appears only when nothing was loaded or every row has been
                    // removed.
                    if (list.isEmpty()) item { Text("Noch leer — Produkt-Codes in der Suche als 'vorhanden' markieren.", style = MaterialTheme.typography.bodySmall) }
                }

            } }
        }
    }
    /** One step less (see step), never below zero. */
    internal fun decrease(pantry: Pantry, item: Pantry.Item, list: MutableState<List<Pantry.Item>>) =
        editPantry(pantry, item, list) { it.qty = (it.qty - step(it.unit)).coerceAtLeast(0.0) }
    internal fun increase(pantry: Pantry, item: Pantry.Item, list: MutableState<List<Pantry.Item>>) =
        editPantry(pantry, item, list) { it.qty += step(it.unit) }
    /**
     * Returns 100 for grams and millilitres and 1 otherwise. The count branch adds and subtracts 1
     * directly.
     */
    private fun step(unit: String) = if (unit == "g" || unit == "ml") 100.0 else 1.0
    /**
     * Whole values print without decimals, so 200.0 becomes "200", while 2.5 keeps one decimal
     * through String.format, which uses the default locale's decimal separator.
     */
    internal fun fmt(d: Double) = if (d % 1.0 == 0.0) d.toInt().toString() else "%.1f".format(d)
}
