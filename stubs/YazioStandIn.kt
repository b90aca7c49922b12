/*
 * Stand-in for the YAZIO API (yzapi.yazio.com/v15): the OAuth password grant for its one account
 * (a wrong password is refused), the user's own recipes (a list of ids) and favourites (a list of
 * objects with recipe_id), and each recipe, all from the recipes it holds. Each recipe is a JSON
 * object as the API gives it, with "own" and "favorite" saying on which list it stands.
 */
package cc.zallarex.essensplan.stubs

import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object YazioStandIn {
    var email = ""
    var password = ""
    var recipes = JSONArray()
    private var token = ""

    fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.removePrefix("/v15")
        if (path == "/oauth/token" && request.method == "POST") {
            val f = ServerStandIn.form(request)
            if (f["grant_type"] != "password" || f["username"] != email || f["password"] != password)
                return ServerStandIn.reply(401, "invalid_grant")
            token = UUID.randomUUID().toString()
            return ServerStandIn.reply(200, JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 3600))
        }
        if (token.isEmpty() || request.getHeader("Authorization") != "Bearer $token") return ServerStandIn.reply(401, "invalid_token")
        val all = (0 until recipes.length()).map { recipes.getJSONObject(it) }
        return when {
            path == "/user/recipes" -> ServerStandIn.reply(200, JSONArray(all.filter { it.optBoolean("own") }.map { it.getString("id") }))
            path == "/user/favorites/recipes" -> ServerStandIn.reply(200,
                JSONArray(all.filter { it.optBoolean("favorite") }.map { JSONObject().put("recipe_id", it.getString("id")) }))
            path.startsWith("/recipes/") ->
                all.firstOrNull { it.getString("id") == path.removePrefix("/recipes/") }?.let { ServerStandIn.reply(200, it) }
                    ?: ServerStandIn.reply(404, "recipe not found")
            else -> ServerStandIn.reply(404, "not found")
        }
    }
}
