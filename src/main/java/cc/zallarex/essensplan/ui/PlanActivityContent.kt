/*
 * Builds the Compose screen for picking a date range, choosing whether to send the shopping list
 * to Bring, and starting plan generation. PlanActivityContent is a composable function object that
 * keeps no state of its own. It reads and writes the MutableState holders it is given, so a change
 * to any of them recomposes the screen. The generate button sets busy and clears result, then
 * launches runPlan in the activity's lifecycle scope with the same holders. While busy is true,
 * generating and "Einkauf erledigt" are disabled, but scanning stays available.
 */
package cc.zallarex.essensplan.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import cc.zallarex.essensplan.data.PlanGenerator
import java.time.LocalDate
import kotlinx.coroutines.launch

internal class PlanActivityContent(
    private val activity: PlanActivity,
    private val from: MutableState<LocalDate>,
    private val to: MutableState<LocalDate>,
    private val showPicker: MutableState<Boolean>,
    private val bring: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val result: MutableState<String>,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // verticalScroll keeps every control reachable once a long result is shown below them.
        Column(
            Modifier
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Essensplan", style = MaterialTheme.typography.headlineSmall)

            // A chip counts as selected only when from is today and to is today plus its offset.
            // For example, "3 Tage" needs to = today + 2, which covers three days inclusive. Any
            // other range leaves no chip selected, and since LocalDate.now() is read again on each
            // recomposition, a range stops matching once the day changes.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Preset ranges starting today: label to number of extra days
                listOf("Nur heute" to 0L, "3 Tage" to 2L, "Woche" to 6L).forEach { (label, days) ->
                    FilterChip(
                        selected =
                            from.value == LocalDate.now() && to.value == LocalDate.now().plusDays(days),
                        onClick = {
                            from.value = LocalDate.now()
                            to.value = LocalDate.now().plusDays(days)
                        },
                        label = { Text(label) },
                    )
                }
            }

            // Only sets showPicker; this composable draws no picker, and dateLabel renders the
            // button text from the current range.
            OutlinedButton(onClick = { showPicker.value = true }) { dateLabel(from, to) }

            Row {
                // Toggling only updates bring; runPlan receives that holder when generation
                // starts.
                Checkbox(checked = bring.value, onCheckedChange = { bring.value = it })
                Text("Einkaufsliste an Bring senden", Modifier.padding(top = 12.dp))
            }

            // busy becomes true and result is cleared before the coroutine is launched, so the
            // button shows as disabled on the next recomposition. Nothing here sets busy back to
            // false; runPlan receives it.
            Button(
                onClick = {
                    busy.value = true
                    result.value = ""
                    activity.lifecycleScope.launch { runPlan(activity, from, to, bring, status, result, busy) }
                },
                enabled = !busy.value,
            ) { buttonLabel(busy) }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Builds a fresh PlanGenerator and calls markShoppingDone directly on the click
                // thread, then overwrites status with a confirmation.
                OutlinedButton(
                    onClick = {
                        PlanGenerator(activity).markShoppingDone()
                        status.value = "Einkauf ist im Vorrat gebucht"
                    },
                    enabled = !busy.value,
                ) { Text("Einkauf erledigt") }
                // Starts VorratActivity with no extras and, unlike the other actions, stays
                // enabled while busy.
                OutlinedButton(
                    onClick = { activity.startActivity(Intent(activity, VorratActivity::class.java)) },
                ) { Text("Einkauf scannen") }
            }

            // Both texts appear only when non-blank, so clearing result at generation start hides
            // the previous plan.
            if (status.value.isNotBlank()) {
                Text(status.value, style = MaterialTheme.typography.bodyMedium)
            }
            if (result.value.isNotBlank()) {
                Text(
                    result.value,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
