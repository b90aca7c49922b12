/*
 * Holds the plan screen's state (date range, Bring choice, busy flag, result and status texts) and
 * hands it to PlanActivityContent, which can flip showRangePicker to open a range picker dialog.
 * While that flag is set, the dialog is seeded from the current dates. Confirming writes the
 * picked dates back and closes it; dismissing only closes it.
 */
package cc.zallarex.essensplan.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanActivityOnCreateContent(activity: PlanActivity) {
    // Plain remember keeps these values across recompositions but not across configuration changes
    // such as rotation.
    val startDate = remember { mutableStateOf(LocalDate.now()) }
    // With today as a Monday the default range runs to Sunday, seven days inclusive.
    val endDate = remember { mutableStateOf(LocalDate.now().plusDays(6)) }
    val bring = remember { mutableStateOf(true) }
    val status = remember { mutableStateOf("") }
    val result = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val showRangePicker = remember { mutableStateOf(false) }
    Surface(modifier = Modifier.fillMaxSize()) {
        PlanActivityContent(
            activity, startDate, endDate, showRangePicker,
            bring, busy, result, status
        )()
    }
    if (showRangePicker.value) {
        // Both directions convert through UTC midnight, so a LocalDate comes back as the same date
        // whatever the device time zone.
        val state = rememberDateRangePickerState(
            initialSelectedStartDateMillis = startDate.value.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
            initialSelectedEndDateMillis = endDate.value.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        )

        val onConfirm: () -> Unit = remember(state) {
            {
                // A null start leaves startDate as it was.
                state.selectedStartDateMillis?.let { startDate.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                // Without an end selection the range ends on the start day
                endDate.value = state.selectedEndDateMillis
                    ?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    ?: state.selectedStartDateMillis
                        ?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    ?: startDate.value
                // Closing removes the picker from composition, so its state is dropped and the
                // next opening starts from the current dates.
                showRangePicker.value = false
            }
        }
        // Dismissing only closes the dialog and keeps the earlier dates.
        DatePickerDialog(
            onDismissRequest = { showRangePicker.value = false },
            confirmButton = { TextButton(onClick = onConfirm) { confirmLabel() } }
        ) {
            DateRangePicker(
                state = state,
                modifier = Modifier.height(480.dp)
            )
        }
    }
}
