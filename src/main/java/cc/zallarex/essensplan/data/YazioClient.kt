/*
 * Logs into a recipe service with an OAuth password grant, collects recipe ids from the user's own
 * and favourite lists, then fetches each recipe and reduces it to name, per-portion energy and
 * protein, portion count and ingredient lines. recipes() is the only entry point: it gets one
 * token and reuses it for every request. All calls are synchronous OkHttp executes, so it must run
 * off the Android main thread. A failed token request ends the call with an exception, while
 * failed list or recipe requests are skipped.
 */
package cc.zallarex.essensplan.data

import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Zugriff auf yzapi.yazio.com: OAuth-Passwort-Grant gegen /v15/oauth/token,
 *  danach /v15/user/recipes + /v15/user/favorites/recipes + /v15/recipes/{id}. */
class YazioClient(private val email: String, private val password: String) {

    /**
     * kcal and proteinG are per portion and null when the nutrient is absent.
     */
    data class Recipe(val name: String, val kcal: Int?, val proteinG: Int?,
                      val servings: Int?, val ingredients: List<String>)

    private val base = "https://yzapi.yazio.com/v15"
    // Client-Credentials für den OAuth-Passwort-Grant.
    private val clientId = "YOUR_YAZIO_CLIENT_ID"
    private val clientSecret = "YOUR_YAZIO_CLIENT_SECRET"

    /**
     * A non-2xx reply throws HttpException carrying the body. A 2xx body without access_token
     * makes getString throw JSONException.
     */
    private fun token(): String {
        val form = FormBody.Builder()
            .add("client_id", clientId).add("client_secret", clientSecret)
            .add("username", email).add("password", password)
            .add("grant_type", "password").build()
        Http.client.newCall(Request.Builder().url("$base/oauth/token").post(form).build())
            .execute().use { resp ->
                val body = resp.body?.string() ?: ""
                if (!resp.isSuccessful) throw HttpException(resp.code, body)
                return JSONObject(body).getString("access_token")
            }
    }

    private fun get(path: String, token: String): String {
        Http.client.newCall(
            Request.Builder().url("$base$path").header("Authorization", "Bearer $token").build()
        ).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw HttpException(resp.code, body)
            return body
        }
    }

    /** Liefert bis zu 60 eigene (+ favorisierte) Rezepte. */
    fun recipes(): List<Recipe> {
        // A blank email returns an empty list without any network request.
        if (email.isBlank()) return emptyList()
        val token = token()
        // The set removes ids that appear in both lists and keeps insertion order, so own recipes
        // come before favourites.
        val ids = mutableSetOf<String>()
        for (path in listOf("/user/recipes", "/user/favorites/recipes")) {
            // If one list fails or is not a JSON array, it is dropped and the other list still
            // contributes ids.
            runCatching {
                val arr = JSONArray(get(path, token))
                collectIds(arr, ids)
            }
        }
        val out = ArrayList<Recipe>()
        // Caps detail requests at 60. For example, 45 own and 30 favourite recipes with 5 shared
        // give 70 ids, and only the first 60 are fetched.
        for (id in ids.take(60)) {
            // A recipe that fails to load or parse is skipped, so the result can hold fewer than
            // 60 entries.
            val r = runCatching {
                parseRecipe(JSONObject(get("/recipes/$id", token)))
            }.getOrNull() ?: continue
            out.add(r)
        }
        return out
    }

    private fun collectIds(arr: JSONArray, into: MutableSet<String>) {
        for (i in 0 until arr.length()) {
            // List entries may be bare id strings or objects. Any other type is ignored.
            when (val entry = arr.get(i)) {
                is String -> into.add(entry)
                is JSONObject -> {
                    val id = entry.optString("recipe_id").ifBlank { entry.optString("id") }
                    if (id.isNotBlank()) into.add(id)
                }
            }
        }
    }

    private fun parseRecipe(o: JSONObject): Recipe {
        val nut = o.optJSONObject("nutrients")
        // A missing, zero or negative portion_count becomes 1, which keeps the divisions below
        // from dividing by zero.
        val portions = o.optInt("portion_count", 1).coerceAtLeast(1)
        // Zutaten liegen unter "servings", sonst unter "ingredients".
        val servingsArr = o.optJSONArray("servings") ?: o.optJSONArray("ingredients") ?: JSONArray()
        val ings = (0 until servingsArr.length()).map { i ->
            val s = servingsArr.getJSONObject(i)
            // optString turns JSON null into the text "null", so that text is filtered out along
            // with blank values.
            val amt = s.optString("amount").takeIf { it.isNotBlank() && it != "null" }
            val serv = s.optString("serving").takeIf { it.isNotBlank() && it != "null" }
            val name = s.optString("name").ifBlank { s.optString("product_name") }
            // Joins the parts that are present. amount 200, serving g and name Reis give "200 g
            // Reis", and a missing amount gives "g Reis".
            listOfNotNull(amt, serv, name).joinToString(" ")
        }
        // optDouble yields NaN for a missing key, which becomes null. Totals are divided by
        // portions and truncated, so 1250 kcal over 4 portions gives 312.
        return Recipe(
            name = o.optString("name"),
            kcal = nut?.optDouble("energy.energy")?.takeIf { !it.isNaN() }?.let { (it / portions).toInt() },
            proteinG = nut?.optDouble("nutrient.protein")?.takeIf { !it.isNaN() }?.let { (it / portions).toInt() },
            servings = portions,
            ingredients = ings
        )
    }
}
