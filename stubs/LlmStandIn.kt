/*
 * Stand-in for the language models behind Claude's Messages API and Gemini's generateContent,
 * which can't be run here. Each accepts only its own key (401 otherwise) and answers in its API's
 * response form with a plan JSON built from the prompt: one day for each line under "Tagesziele",
 * meals taken in turn from the recipe lines under "Rezepte aus YAZIO" with their kcal and protein,
 * zutaten parsed from those recipes' ingredients ("200 g Reis" gives 200, g, Reis); without
 * recipes, from the pantry's "Weitere Vorräte" line.
 */
package cc.zallarex.essensplan.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object LlmStandIn {
    var claudeKey = ""
    var geminiKey = ""

    fun claude(request: RecordedRequest): MockResponse {
        if (request.requestUrl?.encodedPath != "/v1/messages") return ServerStandIn.reply(404, "not_found_error")
        if (claudeKey.isEmpty() || request.getHeader("x-api-key") != claudeKey) return ServerStandIn.reply(401, "authentication_error")
        val body = JSONObject(request.body.readUtf8())
        val prompt = body.getJSONArray("messages").getJSONObject(0).getString("content")
        val content = JSONArray().put(JSONObject().put("type", "text").put("text", plan(prompt)))
        return ServerStandIn.reply(200, JSONObject().put("type", "message").put("role", "assistant")
            .put("model", body.getString("model")).put("content", content).put("stop_reason", "end_turn"))
    }

    fun gemini(request: RecordedRequest): MockResponse {
        if (request.requestUrl?.encodedPath?.endsWith(":generateContent") != true) return ServerStandIn.reply(404, "NOT_FOUND")
        if (geminiKey.isEmpty() || request.getHeader("x-goog-api-key") != geminiKey) return ServerStandIn.reply(401, "UNAUTHENTICATED")
        val prompt = JSONObject(request.body.readUtf8()).getJSONArray("contents").getJSONObject(0)
            .getJSONArray("parts").getJSONObject(0).getString("text")
        val content = JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", plan(prompt))))
        return ServerStandIn.reply(200, JSONObject().put("candidates",
            JSONArray().put(JSONObject().put("content", content).put("finishReason", "STOP"))))
    }

    private class Meal(val name: String, val kcal: Int, val protein: Int, val ingredients: List<String>)

    private fun section(lines: List<String>, title: String) =
        lines.dropWhile { !it.startsWith(title) }.drop(1).takeWhile { it.isNotEmpty() }

    fun plan(prompt: String): String {
        val lines = prompt.lines().map { it.trim() }
        val days = section(lines, "Tagesziele").mapNotNull { Regex("^- (\\S+) .*?: (\\d+) kcal, (\\d+) g Protein").find(it) }
        val recipeLine = Regex("^- (.+?): (\\S+) kcal, (\\S+) g Protein pro Portion; Zutaten \\(\\S+ Portionen\\): (.*)$")
        var meals = section(lines, "Rezepte aus YAZIO").mapNotNull { recipeLine.find(it) }.map { m ->
            val (name, kcal, protein, ings) = m.destructured
            Meal(name, kcal.toIntOrNull() ?: 0, protein.toIntOrNull() ?: 0, ings.split(", ").filter { it.isNotBlank() })
        }
        if (meals.isEmpty()) {
            // "Weitere Vorräte: Reis 500 g, Eier 6 Stück" becomes "500 g Reis", "6 Stück Eier"
            val stock = lines.firstOrNull { it.startsWith("Weitere Vorräte: ") }?.substringAfter(": ")
                ?.split(", ")?.map { it.split(" ") }?.filter { it.size >= 3 }
                ?.map { w -> "${w[w.size - 2]} ${w.last()} ${w.dropLast(2).joinToString(" ")}" }.orEmpty()
            meals = listOf(Meal("Vorratsgericht", 0, 0, stock))
        }
        val slots = listOf("08:00" to "Frühstück", "12:30" to "Mittagessen", "19:00" to "Abendessen")
        val tage = JSONArray()
        days.forEachIndexed { d, day ->
            val mahlzeiten = JSONArray()
            val zutaten = JSONArray()
            slots.forEachIndexed { s, (time, slot) ->
                val meal = meals[(d * slots.size + s) % meals.size]
                mahlzeiten.put(JSONObject().put("name", slot).put("uhrzeit", time).put("rezept", meal.name)
                    .put("kcal", meal.kcal).put("protein_g", meal.protein))
                meal.ingredients.forEach { zutaten.put(ingredient(it)) }
            }
            tage.put(JSONObject().put("datum", day.groupValues[1]).put("mahlzeiten", mahlzeiten).put("zutaten", zutaten))
        }
        return JSONObject().put("tage", tage).put("hinweise", "Plan aus ${meals.size} Rezept(en).").toString()
    }

    /** "200 g Reis" gives 200, g, Reis; "2 Eier" gives 2, Stück, Eier; "Salz" gives 1, Stück, Salz. */
    private fun ingredient(text: String): JSONObject {
        val w = text.trim().split(" ")
        val qty = w[0].replace(",", ".").toDoubleOrNull()
        return when {
            qty == null -> JSONObject().put("name", text.trim()).put("menge", 1).put("einheit", "Stück")
            w.size == 2 -> JSONObject().put("name", w[1]).put("menge", qty).put("einheit", "Stück")
            else -> JSONObject().put("name", w.drop(2).joinToString(" ")).put("menge", qty).put("einheit", w[1])
        }
    }
}
