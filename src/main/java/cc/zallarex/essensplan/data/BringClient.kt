/*
 * Logs in to the Bring REST API with the stored email and password, then adds each name/quantity
 * pair to the list that login returns, one PUT request per item. login builds a Session, and
 * addItems reuses it for every item's URL and headers. All calls go through the shared Http client
 * and block the calling thread.
 */
package cc.zallarex.essensplan.data

import java.net.URLEncoder
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Bring!-Client: Login über die REST-API (api.getbring.com), dann pro Artikel einen
 * Listeneintrag mit Menge hinzufügen.
 */
class BringClient(private val email: String, private val password: String) {

    private val base = "https://api.getbring.com/rest/v2"
    private val apiKey = "YOUR_BRING_API_KEY"

    /**
     * Values read from the login response. listUuid is the default list that every item is written
     * to.
     */
    private data class Session(val userUuid: String, val token: String, val listUuid: String)

    private fun login(): Session {
        val form = FormBody.Builder()
            .add("email", email)
            .add("password", password)
            .build()
        Http.client.newCall(
            Request.Builder().url("$base/bringauth").post(form).build()
        ).execute().use { r ->
            val body = r.body?.string().orEmpty()
            // A failed login throws before any item is sent, so addItems propagates the
            // HttpException and adds nothing.
            if (!r.isSuccessful) throw HttpException(r.code, body)
            val j = JSONObject(body)
            return Session(
                userUuid = j.getString("uuid"),
                token = j.getString("access_token"),
                listUuid = j.getString("bringListUUID")
            )
        }
    }

    /** Trägt alle Artikel (name, menge) auf der Standardliste ein. Gibt Anzahl erfolgreicher Einträge zurück. */
    fun addItems(items: List<Pair<String, String>>): Int {
        val s = login()
        var ok = 0
        for ((name, quantity) in items) {
            // Name and quantity are URL-encoded so characters such as & or = cannot break the form
            // body.
            val form = "uuid=${s.listUuid}&purchase=${enc(name)}&specification=${enc(quantity)}"
            val req = Request.Builder()
                .url("$base/bringlists/${s.listUuid}")
                .put(form.toRequestBody("application/x-www-form-urlencoded; charset=UTF-8".toMediaType()))
                .header("Authorization", "Bearer ${s.token}")
                .header("X-BRING-API-KEY", apiKey)
                .header("X-BRING-CLIENT", "android")
                .header("X-BRING-USER-UUID", s.userUuid)
                .header("X-BRING-COUNTRY", "DE")
                .build()
            // A rejected item does not throw; it is only left out of the count, so three items
            // with one rejected return 2.
            Http.client.newCall(req).execute().use { r -> if (r.isSuccessful) ok++ }
        }
        return ok
    }

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
}
