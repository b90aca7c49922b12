/*
 * Compares this week's offers near a postal code for each item on a shopping list and turns them
 * into a text recommendation of which market to visit. recommend drives everything: it calls keys
 * once to pull the two API keys out of the marktguru.de homepage, then calls search for each
 * shopping item with those keys. It keeps the cheapest offer per store and item, ranks stores by
 * their summed saving, and describes the top store and up to two runners-up. keys must run before
 * any search, because every API request sends both keys as headers.
 */
package cc.zallarex.essensplan.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

// Holt diese Woche aktuelle Angebote der Märkte aus dem PLZ-Gebiet
// (marktguru.de) und empfiehlt, welcher Markt sich mit Einkaufszettel lohnt.
class Offers(private val zip: String, private val stores: List<String>) {

    /**
     * item is the shopping-list query that found the offer, oldPrice is set only when it exceeds
     * price, and until holds the first ten characters of the first validity end date, or is empty
     * when that is missing.
     */
    data class Offer(
        val item: String,
        val store: String,
        val product: String,
        val price: Double,
        val oldPrice: Double?,
        val until: String,
    )

    data class Recommendation(val text: String, val offers: List<Offer>)

    /**
     * Each regex takes the first quoted value after the key name in the page; if either key is
     * missing, require throws IllegalArgumentException, which escapes from recommend.
     */
    private fun keys(): Pair<String, String> {
        val home = Http.client.newCall(
            Request.Builder().url("https://www.marktguru.de/")
                .header("User-Agent", "Mozilla/5.0").build()
        ).execute().use { it.body?.string().orEmpty() }
        val apiKey = Regex("\"apiKey\"\\s*:\\s*\"([^\"]+)\"").find(home)?.groupValues?.get(1)
        val clientKey = Regex("\"clientKey\"\\s*:\\s*\"([^\"]+)\"").find(home)?.groupValues?.get(1)
        require(apiKey != null && clientKey != null) { "marktguru-Schlüssel nicht gefunden" }
        return apiKey to clientKey
    }

    /**
     * Fetches a single page of at most 25 results; a non-success HTTP status yields an empty list,
     * while errors thrown by execute propagate.
     */
    private fun search(q: String, k: Pair<String, String>): List<Offer> {
        val url = "https://api.marktguru.de/api/v1/offers/search".toHttpUrl().newBuilder()
            .addQueryParameter("as", "web")
            .addQueryParameter("limit", "25")
            .addQueryParameter("offset", "0")
            .addQueryParameter("q", q)
            .addQueryParameter("zipCode", zip)
            .build()
        val body = Http.client.newCall(
            Request.Builder().url(url)
                .header("x-apikey", k.first)
                .header("x-clientkey", k.second)
                .build()
        ).execute().use { r -> if (!r.isSuccessful) return emptyList(); r.body?.string().orEmpty() }
        val results = JSONObject(body).optJSONArray("results") ?: return emptyList()
        // An offer is dropped when it has no advertiser name, fails the store filter, or has no
        // price (optDouble returns NaN).
        return (0 until results.length()).mapNotNull { i ->
            val o = results.getJSONObject(i)
            val store = o.optJSONArray("advertisers")?.optJSONObject(0)
                ?.optString("name") ?: return@mapNotNull null
            // The match is a case-insensitive substring test on the trimmed entry, so " lidl"
            // matches "Lidl"; an empty stores list accepts every store.
            if (stores.isNotEmpty() && stores.none {
                    store.contains(it.trim(), ignoreCase = true)
                }
            ) return@mapNotNull null
            val price = o.optDouble("price").takeUnless { it.isNaN() }
                ?: return@mapNotNull null
            Offer(
                item = q,
                store = store,
                product = listOfNotNull(
                    o.optJSONObject("brand")?.optString("name"),
                    o.optJSONObject("product")?.optString("name"),
                ).joinToString(" "),
                price = price,
                oldPrice = o.optDouble("oldPrice").takeIf { !it.isNaN() && it > price },
                until = o.optJSONArray("validityDates")?.optJSONObject(0)
                    ?.optString("to")?.take(10).orEmpty(),
            )
        }
    }

    fun recommend(shopping: List<String>): Recommendation {
        if (zip.isBlank())
            return Recommendation("Keine PLZ hinterlegt, daher kein Angebotsvergleich.", emptyList())
        val k = keys()
        // groupBy plus minBy leaves one offer per store for each item, so a store can contribute
        // several offers across different items.
        val all = shopping.flatMap { item ->
            search(item, k).groupBy { it.store }
                .map { (_, offers) -> offers.minBy { it.price } }
        }
        if (all.isEmpty())
            return Recommendation(
                "Diese Woche keine passenden Angebote in $zip gefunden. Nimm den Markt, der am nächsten liegt.",
                emptyList(),
            )
        // The extra 0.01 lets offers without an old price still count, so a store with more offers
        // ranks higher; for example, 1.99 instead of 2.49 scores 0.51.
        fun saving(o: Offer) = (o.oldPrice ?: o.price) - o.price + 0.01
        val best = all.groupBy { it.store }
            .mapValues { (_, offers) -> offers.sumOf { saving(it) } to offers }
            .entries.sortedByDescending { it.value.first }
        // best cannot be empty here, since all is non-empty.
        val top = best.first()
        val sb = StringBuilder()
        sb.appendLine("Empfehlung: ${top.key} (${top.value.second.size} Artikel im Angebot, " +
                "ca. %.2f € gespart)".format(top.value.first))
        top.value.second.forEach {
            sb.appendLine("  • ${it.item}: ${it.product} " + "%.2f €".format(it.price) +
                (it.oldPrice?.let { op -> " statt %.2f €".format(op) } ?: "") +
                (if (it.until.isNotBlank()) " bis ${it.until}" else ""))
        }
        best.drop(1).take(2).forEach { (store, pair) ->
            val extra = pair.second.filter { o -> top.value.second.none { it.item == o.item } }
            if (extra.isNotEmpty()) sb.appendLine(
                "Lohnt sich zusätzlich, wenn du vorbeikommst: $store für " +
                        extra.joinToString { it.item })
        }
        // offers holds every kept offer from all stores, not just those of the top store.
        return Recommendation(sb.toString(), all)
    }
}
