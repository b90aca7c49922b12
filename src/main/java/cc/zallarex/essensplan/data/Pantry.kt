/*
 * Keeps a pantry inventory and a schedule of planned ingredient usage as JSON strings in a private
 * SharedPreferences file, under the keys "items" and "usage". items() loads the inventory, or
 * seeds it on first use. Each changing method reads the whole list, edits Item objects in place,
 * and writes the whole list back through save(). find() compares names after norm(), so purchases,
 * consumption and shopping needs all land on the same entry. planUsage() records usage per day,
 * consumePastDays() later subtracts days before today from stock, and shoppingNeeds() compares
 * required amounts against stock.
 */
package cc.zallarex.essensplan.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

class Pantry(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("pantry", Context.MODE_PRIVATE)

    /**
     * Fields are var so callers can edit the entries returned by items(). An edit persists only
     * when the list is passed to save().
     */
    data class Item(
        val name: String,
        var qty: Double,
        var unit: String,
        var staple: Boolean = false,
        var empty: Boolean = false,   // Grundvorrat aufgebraucht -> auf die Einkaufsliste
        var minQty: Double = 0.0,     // >0: Sollbestand, Einkaufsfehlmenge wird vorgeschlagen
        var lastBought: String = ""   // zuletzt gekauft am (ISO)
    )

    /** Geplanter Verbrauch für einen Mahlzeiten-Tag. */
    data class Usage(val day: LocalDate, val name: String, val qty: Double, val unit: String)

    companion object {
        val DEFAULT_STAPLES = listOf(
            "Salz", "Pfeffer", "Zucker", "Mehl", "Olivenöl", "Rapsöl", "Essig", "Senf",
            "Sojasauce", "Paprikapulver", "Oregano", "Basilikum getrocknet", "Chiliflocken",
            "Knoblauchpulver", "Currypulver", "Zimt", "Backpulver", "Gemüsebrühe", "Tomatenmark"
        )

        // Zusatz-Artikel mit Sollbestand.
        // minQty = Sollbestand als Stückzahl (Dose/Stange/Packung): läuft er unter diesen
        // Wert, schlägt die Einkaufsliste den Rest auf den Sollbestand vor.
        val DEFAULT_ALWAYS = listOf(
            Item("Volvic 1,5 L (Sixpack)", 0.0, "Sixpack", minQty = 1.0),
            Item("Grüner Tee", 0.0, "Packung", minQty = 1.0),
            Item("Schwarzer Tee", 0.0, "Packung", minQty = 1.0),
            Item("Energy Drink Zero", 0.0, "Dose", minQty = 4.0),
            Item("Zero-Getränk (Cola Zero o.ä.)", 0.0, "Flasche", minQty = 2.0),
            Item("High-Protein-Salamisticks", 0.0, "Packung", minQty = 1.0),
            Item("Proteinriegel", 0.0, "Stück", minQty = 4.0),
            Item("Maiswaffeln gesalzen", 0.0, "Packung", minQty = 1.0),
            Item("Popcorn süß oder Karamell", 0.0, "Packung", minQty = 1.0),
        )

        /** Sicherheits-Puffer auf benötigte Mengen. */
        private const val BUFFER = 1.2

        // Lowercases the name, strips every character except a–z, ä, ö, ü, ß, digits and spaces,
        // then trims. For example, "Zero-Getränk (Cola Zero o.ä.)" becomes "zerogetränk cola zero
        // oä".
        fun norm(s: String): String =
            s.lowercase().replace(Regex("[^a-zäöüß0-9 ]"), "").trim()
    }

    fun items(): MutableList<Item> {
        val raw = prefs.getString("items", null)
        // With no saved list, staples are created with quantity 1 and the target-stock defaults
        // are appended. The result is saved at once so later calls read it back.
        if (raw == null) {
            // Erststart: Standard-Vorrat anlegen
            val initial = DEFAULT_STAPLES.map { Item(it, 1.0, "Vorrat", staple = true) }.toMutableList()
            initial += DEFAULT_ALWAYS
            save(initial)
            return initial
        }
        val arr = JSONArray(raw)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Missing optional keys fall back to 0.0, false or an empty string. A missing "name"
            // throws a JSONException.
            Item(o.getString("name"), o.optDouble("qty", 0.0), o.optString("unit"),
                o.optBoolean("staple"), o.optBoolean("empty"), o.optDouble("min", 0.0),
                o.optString("bought"))
        }.toMutableList()
    }

    fun save(list: List<Item>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("name", it.name).put("qty", it.qty).put("unit", it.unit)
                .put("staple", it.staple).put("empty", it.empty).put("min", it.minQty)
                .put("bought", it.lastBought))
        }
        // apply() writes to disk in the background, but the in-memory preferences change
        // immediately, so the next items() call sees this list.
        prefs.edit().putString("items", arr.toString()).apply()
    }

    /** Exakter Namenstreffer (normalisiert), sonst Teilstring-Treffer. */
    fun find(list: List<Item>, name: String): Item? {
        // An exact normalized match wins before the two-way substring search. Otherwise "Olivenöl"
        // could land on a longer entry such as "Olivenöl extra" listed first.
        list.firstOrNull { norm(it.name) == norm(name) }?.let { return it }
        val n = norm(name)
        return list.firstOrNull {
            val x = norm(it.name)
            n.contains(x) || x.contains(n)
        }
    }

    /** Gekaufte Artikel in den Vorrat einlegen (merged in vorhandene Einträge). */
    fun addPurchased(bought: List<Triple<String, Double, String>>) {
        val items = items()
        val today = LocalDate.now().toString()
        bought.forEach { (name, qty, unit) ->
            val hit = find(items, name)
            when {
                hit == null -> items += Item(name, qty, unit, lastBought = today)
                // When units match, or the old stock is zero, amounts add up and the new unit is
                // taken. For example, 500 g in stock plus 250 g bought gives 750 g.
                hit.unit == unit || hit.qty == 0.0 -> { hit.qty += qty; hit.unit = unit }
                else -> hit.qty = qty   // Einheit passt nicht zum alten Eintrag: Menge ersetzen
            }
            // Clears the empty flag so a used-up staple drops off the shopping list. New entries
            // already carry today's date from the constructor.
            hit?.let { it.empty = false; it.lastBought = today }
        }
        save(items)
    }

    /**
     * Geplanten Verbrauch hinterlegen.
     * Ersetzt bestehende Verbrauch-Einträge für dieselben Tage.
     */
    fun planUsage(usage: List<Usage>) {
        // Every stored entry for a day that appears in the input is dropped, even ingredients the
        // new plan no longer lists. Other days are kept.
        val days = usage.map { it.day }.toSet()
        val keep = pendingUsage().filter { it.day !in days }
        val arr = JSONArray()
        (keep + usage).forEach {
            arr.put(JSONObject().put("d", it.day.toString()).put("n", it.name)
                .put("q", it.qty).put("u", it.unit))
        }
        prefs.edit().putString("usage", arr.toString()).apply()
    }

    private fun pendingUsage(): MutableList<Usage> {
        // A missing key reads as an empty list. Each stored entry must have all four keys, or
        // parsing throws.
        val arr = JSONArray(prefs.getString("usage", "[]"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Usage(LocalDate.parse(o.getString("d")), o.getString("n"),
                o.getDouble("q"), o.getString("u"))
        }.toMutableList()
    }

    /** Vergangene Planungstage gelten als gegessen und ziehen den Vorrat ab. */
    fun consumePastDays() {
        val today = LocalDate.now()
        val pending = pendingUsage()
        // Only days strictly before today count as eaten, so today's plan stays pending.
        val (past, future) = pending.partition { it.day.isBefore(today) }
        if (past.isEmpty()) return
        val items = items()
        past.forEach { u ->
            val hit = find(items, u.name)
            // Staples are never reduced, and stock never falls below 0. Units are not compared
            // here.
            if (hit != null && !hit.staple) hit.qty = (hit.qty - u.qty).coerceAtLeast(0.0)
        }
        // Removes used-up non-staples that have no target stock. Entries with minQty stay, so
        // shoppingNeeds can still order them.
        val cleaned = items.filterNot { !it.staple && it.minQty == 0.0 && it.qty <= 0.0 }
        save(cleaned)
        // Only today and later days are written back, so each past day is subtracted exactly once.
        val arr = JSONArray()
        future.forEach {
            arr.put(JSONObject().put("d", it.day.toString()).put("n", it.name)
                .put("q", it.qty).put("u", it.unit))
        }
        prefs.edit().putString("usage", arr.toString()).apply()
    }

    /** Freitext-Beschreibung des Vorrats. */
    fun describe(): String {
        val items = items()
        // Staples count as present from their empty flag alone; their quantity is ignored.
        val staples = items.filter { it.staple && !it.empty }.joinToString(", ") { it.name }
        val regular = items.filter { !it.staple && it.qty > 0 }
            .joinToString(", ") { "${it.name} ${fmt(it.qty)} ${it.unit}" }
        val emptyStaples = items.filter { it.staple && it.empty }.joinToString(", ") { it.name }
        return buildString {
            append("Grundvorrat vorhanden (nicht kaufen): $staples\n")
            append("Weitere Vorräte: ${regular.ifBlank { "keine" }}\n")
            if (emptyStaples.isNotBlank()) append("Grundvorrat LEER, mit auf die Liste: $emptyStaples\n")
        }
    }

    /**
     * Einkaufsbedarf: Fehlmenge benötigter Zutaten (mit Puffer), aufgebrauchte
     * Grundartikel und Artikel unter Sollbestand.
     */
    fun shoppingNeeds(needed: List<Triple<String, Double, String>>): List<Pair<String, String>> {
        val items = items()
        val result = LinkedHashMap<String, String>()

        needed.forEach { (name, qty, unit) ->
            val hit = find(items, name)
            if (hit?.staple == true && !hit.empty) return@forEach  // Grundvorrat reicht
            // Stock counts as reserve only when its unit matches exactly. For example, if 500 g is
            // needed and 300 g is in stock, missing = 600 − 300 = 300, which is above 25, so "300
            // g" is listed. With 580 g in stock, missing = 20 and the item is skipped.
            val reserve = hit?.takeIf { it.unit == unit }?.qty ?: 0.0
            val missing = qty * BUFFER - reserve
            if (missing > qty * 0.05) result[name] = "${fmt(missing)} $unit"
        }
        // Empty staples are listed with an empty amount string. This overwrites any earlier entry
        // with the same name.
        items.filter { it.staple && it.empty }.forEach { result[it.name] = "" }
        // Sollbestand pflegen: Einkaufsfehlmenge = Sollbestand minus aktueller Vorrat
        items.filter { it.minQty > 0 && it.qty < it.minQty }.forEach {
            result[it.name] = "${fmt(it.minQty - it.qty)} ${it.unit}"
        }
        return result.toList()
    }

    /**
     * Whole numbers print without decimals, so 3.0 prints as "3". Other values print with one
     * decimal, so 0.75 prints as "0.8", with the default locale's decimal separator.
     */
    private fun fmt(d: Double) =
        if (d % 1.0 == 0.0) d.toInt().toString() else "%.1f".format(d)
}
