/*
 * Checks Offers.recommend for the postcode and chosen stores. It covers the ranking by saving, the
 * extra hints for runner-up stores, and the filter on stores.
 */
package cc.zallarex.essensplan.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OffersTest {
    private val items = listOf("Hähnchenbrust", "Reis", "Lachs", "Magerquark", "Brokkoli")

    @Test
    fun withoutPostcodeNothingIsCompared() {
        // An empty postcode gives only the fixed text, whatever stores are chosen.
        val r = Offers("", listOf("Lidl")).recommend(items)
        assertEquals("Keine PLZ hinterlegt, daher kein Angebotsvergleich.", r.text)
    }

    @Test
    fun storesAreRankedBySavingWithExtrasFromTheRunnersUp() {
        val r = Offers("10115", listOf("REWE", "Lidl", "EDEKA", "ALDI")).recommend(items)
        val lines = r.text.lines()
        // The saving is formatted in the default locale, so the expectation formats 2.02 the same
        // way.
        assertEquals("Empfehlung: Lidl (2 Artikel im Angebot, ca. ${"%.2f".format(2.02)} € gespart)", lines[0])
        assertTrue(r.text.contains("Lohnt sich zusätzlich, wenn du vorbeikommst: EDEKA für Lachs"))
        // Choosing "ALDI" is expected to yield offers from "ALDI Nord" for this postcode.
        assertTrue(r.text.contains("Lohnt sich zusätzlich, wenn du vorbeikommst: ALDI Nord für Magerquark"))
        // Brokkoli is on offer only in another postcode
        assertTrue(r.offers.none { it.item == "Brokkoli" })
    }

    @Test
    fun onlyTheChosenStoresCount() {
        // " edeka" has to match EDEKA despite its space and case, and stores that were not chosen
        // must not appear in the offers.
        val r = Offers("10115", listOf(" edeka", "REWE")).recommend(items)
        assertTrue(r.text, r.text.startsWith("Empfehlung: EDEKA"))
        assertEquals(setOf("EDEKA", "REWE"), r.offers.map { it.store }.toSet())
    }
}
