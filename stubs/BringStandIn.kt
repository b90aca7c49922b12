/*
 * Stand-in for the Bring! REST API (api.getbring.com/rest/v2): bringauth for its one account (a
 * wrong password is refused), PUT of an item to a list with the session's Bearer token, kept per
 * list, and GET of a list so that a run can see what arrived.
 */
package cc.zallarex.essensplan.stubs

import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object BringStandIn {
    var email = ""
    var password = ""
    var userUuid = "user-1"
    var listUuid = "list-1"
    /** Each list's items: name to specification. */
    val lists = mutableMapOf<String, MutableMap<String, String>>()
    private var token = ""

    fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.removePrefix("/rest/v2")
        if (path == "/bringauth" && request.method == "POST") {
            val f = ServerStandIn.form(request)
            if (f["email"] != email || f["password"] != password) return ServerStandIn.reply(401, "wrong credentials")
            token = UUID.randomUUID().toString()
            return ServerStandIn.reply(200, JSONObject().put("uuid", userUuid).put("access_token", token)
                .put("token_type", "Bearer").put("bringListUUID", listUuid))
        }
        if (!path.startsWith("/bringlists/")) return ServerStandIn.reply(404, "not found")
        if (token.isEmpty() || request.getHeader("Authorization") != "Bearer $token") return ServerStandIn.reply(401, "unauthorized")
        val list = lists.getOrPut(path.removePrefix("/bringlists/")) { linkedMapOf() }
        return when (request.method) {
            "PUT" -> {
                val f = ServerStandIn.form(request)
                val name = f["purchase"].orEmpty()
                if (name.isBlank()) return ServerStandIn.reply(400, "purchase missing")
                list[name] = f["specification"].orEmpty()
                MockResponse().setResponseCode(204)
            }
            "GET" -> ServerStandIn.reply(200, JSONObject().put("uuid", path.removePrefix("/bringlists/")).put("purchase",
                JSONArray(list.map { (n, s) -> JSONObject().put("name", n).put("specification", s) })))
            else -> ServerStandIn.reply(405, "method not allowed")
        }
    }
}
