/*
 * Stand-in for marktguru: www.marktguru.de's home page, which carries "apiKey" and "clientKey" in
 * its page config, and api.marktguru.de's /api/v1/offers/search, which answers only when both keys
 * come as headers and filters the offers it holds by query (in product or brand name) and zip
 * code (in the offer's "zipCodes"). Each offer is a JSON object as the search gives it.
 */
package cc.zallarex.essensplan.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object MarktguruStandIn {
    var apiKey = ""
    var clientKey = ""
    var offers = JSONArray()

    fun home(request: RecordedRequest): MockResponse =
        MockResponse().setHeader("Content-Type", "text/html").setBody(
            "<html><script>window.__CONFIG__ = {\"config\": {\"apiKey\": \"$apiKey\", \"clientKey\": \"$clientKey\"}};</script></html>")

    fun search(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (url.encodedPath != "/api/v1/offers/search") return ServerStandIn.reply(404, "not found")
        if (request.getHeader("x-apikey") != apiKey || request.getHeader("x-clientkey") != clientKey) return ServerStandIn.reply(401, "unauthorized")
        val q = url.queryParameter("q").orEmpty()
        val zip = url.queryParameter("zipCode").orEmpty()
        val hits = (0 until offers.length()).map { offers.getJSONObject(it) }.filter { o ->
            val zips = o.optJSONArray("zipCodes") ?: JSONArray()
            (0 until zips.length()).any { zips.getString(it) == zip } && q.isNotBlank() &&
                listOf("product", "brand").any { o.optJSONObject(it)?.optString("name").orEmpty().contains(q, ignoreCase = true) }
        }.take(url.queryParameter("limit")?.toIntOrNull() ?: 25)
        return ServerStandIn.reply(200, JSONObject().put("totalResults", hits.size).put("results", JSONArray(hits)))
    }
}
