/*
 * The plan screen: PlanActivityOnCreateContent in a MaterialTheme. runPlan runs the generator for
 * the generate button off the main thread and reports into the screen's state holders; the small
 * composables give the texts of the range button, the generate button and the picker's confirm.
 */
package cc.zallarex.essensplan.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cc.zallarex.essensplan.data.PlanGenerator
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlanActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { PlanActivityOnCreateContent(this) } }
    }
}

/**
 * Generates the plan on an IO thread (its HTTP calls block). Progress lines go to status, the plan
 * text to result, then a closing line with provider, Bring count and warnings; a failure's message
 * ends up in status. busy is false again in every case.
 */
suspend fun runPlan(
    activity: PlanActivity,
    from: MutableState<LocalDate>,
    to: MutableState<LocalDate>,
    bring: MutableState<Boolean>,
    status: MutableState<String>,
    result: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val sendToBring = bring.value
    try {
        val out = withContext(Dispatchers.IO) {
            PlanGenerator(activity).run(from.value, to.value, sendToBring) { status.value = it }
        }
        result.value = out.text
        status.value = buildString {
            append("Fertig (${out.provider})")
            if (sendToBring) append(", ${out.bringAdded} Artikel an Bring gesendet")
            out.warnings.forEach { append("\nHinweis: $it") }
        }
    } catch (e: Exception) {
        status.value = "Fehler: ${e.message}"
    } finally {
        busy.value = false
    }
}

private val dayFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")

@Composable
fun dateLabel(from: MutableState<LocalDate>, to: MutableState<LocalDate>) {
    Text("Zeitraum: ${from.value.format(dayFormat)} bis ${to.value.format(dayFormat)}")
}

@Composable
fun buttonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Plan wird erstellt …" else "Plan erstellen")
}

@Composable
fun confirmLabel() {
    Text("Übernehmen")
}
