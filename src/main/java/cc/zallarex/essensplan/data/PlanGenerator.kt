/*
 * Builds a meal plan for an inclusive date range and turns it into pantry bookings, a shopping
 * list and display text. run() reads body data, calendar events, YAZIO recipes and pantry stock,
 * fixes daily kcal and protein targets, and asks the LLM for a JSON plan. From that JSON it
 * derives pantry usage and purchases, optionally sends them to Bring, and stores the text and
 * shopping list in Settings. Health, calendar, recipe, offer and Bring failures become entries in
 * warnings with empty defaults instead of aborting. markShoppingDone() consumes the lastShopping
 * list that run() writes.
 */
package cc.zallarex.essensplan.data

import android.content.Context
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class PlanGenerator(private val context: Context) {

    /**
     * bringAdded is whatever BringClient.addItems returns, or 0 when nothing was sent or the call
     * failed; provider comes from the LLM result.
     */
    data class Output(
        val text: String,
        val bringAdded: Int,
        val provider: String,
        val warnings: List<String>,
    )

    suspend fun run(
        from: LocalDate, to: LocalDate, sendToBring: Boolean,
        progress: (String) -> Unit,
    ): Output {
        val settings = Settings(context)
        val pantry = Pantry(context)
        val warnings = mutableListOf<String>()
        /**
         * Both ends are included, so 01.03. to 03.03. gives three days; if from is after to, the
         * list is empty.
         */
        val days = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toList()

        /**
         * Runs before the pantry is described in the prompt and before new usage is booked.
         */
        pantry.consumePastDays()

        progress("Lese Waage und Garmin …")
        /**
         * On failure a snapshot with all fields null and an empty list is used, which also
         * triggers the missing-weight warning below.
         */
        val body = runCatching { HealthRepo(context).snapshot() }
            .onFailure { warnings += "Health Connect: ${it.message}" }
            .getOrDefault(HealthRepo.Snapshot(null, null, null, null, null, null, null, emptyList()))
        if (body.weightKg == null) warnings += "Kein Gewicht in Health Connect gefunden, nutze Schätzwert."

        progress("Lese Kalender …")
        val events = runCatching {
            // Keywords are split on commas exactly as stored, without trimming.
            CalendarRepo(context).events(from, to, settings.sportKeywords.split(","))
        }
            .onFailure { warnings += "Kalender: ${it.message}" }
            .getOrDefault(emptyList())

        val targets = Energy.targets(days, events, body, settings)

        progress("Lade Rezepte aus YAZIO …")
        val recipes = runCatching {
            YazioClient(settings.yazioEmail, settings.yazioPassword).recipes()
        }
            .onFailure { warnings += "YAZIO: ${it.message}" }
            .getOrDefault(emptyList())

        progress("Erstelle Plan …")
        val dayFmt = DateTimeFormatter.ofPattern("dd.MM.")
        /**
         * Produces lines such as "- 2024-03-04 (Mo.): 2300 kcal, 150 g Protein (note)"; the note
         * part is dropped when blank.
         */
        val targetsText = targets.joinToString("\n") {
            "- ${it.day} (${it.day.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.GERMAN)}): ${it.kcal} kcal, ${it.proteinG} g Protein${if (it.note.isNotBlank()) " (${it.note})" else ""}"
        }
        /**
         * Missing recipe kcal or protein values are printed as "?".
         */
        val recipesText = if (recipes.isEmpty()) "Keine Rezepte verfügbar, schlage einfache eigene Gerichte vor."
        else recipes.joinToString("\n") {
            "- ${it.name}: ${it.kcal ?: "?"} kcal, ${it.proteinG ?: "?"} g Protein pro Portion; " +
                "Zutaten (${it.servings} Portionen): ${it.ingredients.joinToString(", ")}"
        }

        /**
         * The JSON keys requested here (tage, datum, mahlzeiten, zutaten, hinweise, kcal,
         * protein_g, name, menge, einheit) are exactly the ones parsed below, so they must change
         * together.
         */
        val prompt = """
            Erstelle einen Essensplan für ${days.size} Tag(e).

            Körperdaten:
            ${body.asText()}
            Ziel: ${settings.goal}
            Nicht gewünscht: ${settings.dislikes}
            Getränke: grundsätzlich alles zuckerfrei (Zero). Wasser nur Volvic, dazu grüner und schwarzer Tee, Energy Drinks Zero. Getränke und Snacks NICHT in die Zutaten aufnehmen, die verwaltet die App selbst.
            Snacks: isst gern Snacks (High-Protein-Salamisticks, Proteinriegel, Maiswaffeln mit Salz, süßes und Karamell-Popcorn). Plane täglich 1 bis 2 Snacks daraus als Mahlzeit ein und rechne ihre kcal ins Tagesziel ein.
            Lagerplatz: ${settings.storage}

            Tagesziele (fest berechnet, ±10 % einhalten):
            $targetsText

            Zu Hause vorhanden:
            ${pantry.describe()}

            Rezepte aus YAZIO (bevorzugt verwenden):
            $recipesText

            Regeln:
            - Vorräte zuerst aufbrauchen, Reste am Folgetag einplanen, Zutaten über mehrere Gerichte teilen, damit wenig übrig bleibt.
            - An Sporttagen Kohlenhydrate vor und Protein nach der Einheit; Termine im Tagesverlauf berücksichtigen.
            - Pro Tag ALLE verbrauchten Zutaten mit Menge als Zahl und Einheit (g, ml, Stück) auflisten, auch Grundvorrat.
            - Mengen in Supermarkt-Größen denken (z.B. 1 Packung Hähnchen = 400 g).

            JSON:
            {"tage":[{"datum":"YYYY-MM-DD","mahlzeiten":[{"name":"","uhrzeit":"","rezept":"","kcal":0,"protein_g":0}],
                      "zutaten":[{"name":"","menge":0,"einheit":"g"}]}],
             "hinweise":""}
        """.trimIndent()

        val llm = LlmClient(settings).complete(
            "Du bist ein Ernährungsplaner. Antworte ausschließlich mit gültigem JSON, ohne Markdown-Codeblock. Deutsch, keine Gedankenstriche.",
            prompt,
        )
        /**
         * Keeps only the text between the first "{" and the last "}", which drops surrounding
         * prose or code fences. If that text is not valid JSON, JSONObject throws and run fails,
         * because this step is not wrapped in runCatching.
         */
        val json = JSONObject("{" + llm.text.substringAfter("{").substringBeforeLast("}") + "}")
        val tage = json.optJSONArray("tage") ?: JSONArray()

        // collect usage, shopping list, save
        val usage = mutableListOf<Pantry.Usage>()
        for (i in 0 until tage.length()) {
            val tag = tage.getJSONObject(i)
            // An unparseable date falls back to the day at the same position, so the third entry
            // maps to days[2]; beyond the range it falls back to from.
            val day = runCatching { LocalDate.parse(tag.optString("datum")) }.getOrNull()
                ?: days.getOrElse(i) { from }
            // A day without zutaten adds no usage.
            val zutaten = tag.optJSONArray("zutaten") ?: continue
            for (j in 0 until zutaten.length()) {
                val z = zutaten.getJSONObject(j)
                // A missing amount counts as 1.0 and a missing unit as "Stück".
                usage += Pantry.Usage(day, z.optString("name"), z.optDouble("menge", 1.0), z.optString("einheit", "Stück"))
            }
        }
        /**
         * Entries with the same normalized name and the same unit are summed, for example 200 g
         * and 150 g become 350 g. The same item in another unit stays separate, and the first
         * entry's name and unit are kept.
         */
        val combined = usage
            .groupBy { Pantry.norm(it.name) + "|" + it.unit }
            .map { (_, group) -> Triple(group.first().name, group.sumOf { it.qty }, group.first().unit) }
        /**
         * shoppingNeeds receives the summed totals, while planUsage receives the per-day entries.
         */
        val purchases = pantry.shoppingNeeds(combined)
        pantry.planUsage(usage)

        // shopping list as JSON
        val shopJson = JSONArray()
        purchases.forEach {
            shopJson.put(
                JSONObject()
                    .put("n", it.first)
                    .put("s", it.second)
            )
        }
        /**
         * Stores the list as [{"n": name, "s": second value}]; markShoppingDone parses "s" back as
         * "quantity unit".
         */
        settings.lastShopping = shopJson.toString()

        // offers and bring
        progress("Vergleiche Angebote …")
        val recommendation = runCatching {
            Offers(
                settings.zip.ifBlank { LocationZip.current(context) ?: "" },
                settings.stores.split(","),
            ).recommend(purchases.map { it.first })
        }
            .onFailure { warnings += "Angebote: ${it.message}" }
            .getOrNull()

        var bringAdded = 0
        /**
         * Bring is contacted only when requested and only when there is something to buy.
         */
        if (sendToBring && purchases.isNotEmpty()) {
            progress("Übertrage ${purchases.size} Artikel nach Bring …")
            bringAdded = runCatching {
                BringClient(settings.bringEmail, settings.bringPassword).addItems(purchases)
            }.onFailure { warnings += "Bring: ${it.message}" }.getOrDefault(0)
        }

        // format
        val text = buildString {
            for (i in 0 until tage.length()) {
                val tag = tage.getJSONObject(i)
                // Unlike the usage loop, there is no positional fallback here: a bad date shows
                // the raw string with target "?".
                val day = runCatching { LocalDate.parse(tag.optString("datum")) }.getOrNull()
                val target = targets.firstOrNull { it.day == day }
                appendLine("${day?.format(dayFmt) ?: tag.optString("datum")}  (Ziel ${target?.kcal ?: "?"} kcal)")
                val ms = tag.optJSONArray("mahlzeiten") ?: JSONArray()
                for (j in 0 until ms.length()) {
                    val m = ms.getJSONObject(j)
                    appendLine("  ${m.optString("uhrzeit")}  ${m.optString("name")}: ${m.optString("rezept")} · ${m.optInt("kcal")} kcal · ${m.optInt("protein_g")} g P")
                }
                appendLine()
            }
            appendLine("Einkauf (Vorrat schon abgezogen):")
            if (purchases.isEmpty()) appendLine("  nichts, alles da")
            purchases.forEach { appendLine("  • ${it.first} ${it.second}") }
            // The offer section is omitted when the comparison failed.
            recommendation?.let { appendLine(); append(it.text) }
            json.optString("hinweise").takeIf { it.isNotBlank() }?.let { appendLine(); appendLine(it) }
        }
        settings.lastPlan = text
        /**
         * Gives a title such as "01.03. bis 07.03.".
         */
        settings.lastPlanTitle = "${from.format(dayFmt)} bis ${to.format(dayFmt)}"
        return Output(text, bringAdded, llm.provider, warnings)
    }

    /**
     * Shopping done: map the spoken form from the plan line back into name, qty, unit
     * and book it into the pantry, then clear the open list.
     */
    fun markShoppingDone() {
        // After a successful call lastShopping is "[]", so a second call books nothing.
        val shop = JSONArray(Settings(context).lastShopping)
        val purchases = (0 until shop.length()).map { i ->
            val o = shop.getJSONObject(i)
            val spoken = o.optString("s").trim()
            // "1,5 kg" gives 1.5 and "kg". A value without a space, such as "Milch", gives 1.0 and
            // "Stück", and "2" gives 2.0 and "Stück".
            val qty = spoken.substringBefore(" ").replace(",", ".").toDoubleOrNull() ?: 1.0
            val unit = spoken.substringAfter(" ", "Stück").ifBlank { "Stück" }
            Triple(o.getString("n"), qty, unit)
        }
        Pantry(context).addPurchased(purchases)
        // A fresh Pantry is used so that items() reads the stock after the purchases were booked.
        val pantry = Pantry(context)
        // purchased staples are no longer empty
        val items = pantry.items()
        purchases.forEach { (name, _, _) ->
            pantry.find(items, name)?.let { if (it.staple) it.empty = false }
        }
        pantry.save(items)
        Settings(context).lastShopping = "[]"
    }
}
