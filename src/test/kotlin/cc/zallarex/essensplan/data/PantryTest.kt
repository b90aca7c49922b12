/*
 * Checks Pantry against its saved list. It covers find, booking of purchases, and consumption of
 * planned usage. It also covers shopping needs with their buffer, staples and minimum stock. Each
 * test writes its own list through save, and the helper item reads the stored list again.
 */
package cc.zallarex.essensplan.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cc.zallarex.essensplan.data.Pantry.Item
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PantryTest {
    private val pantry = Pantry(ApplicationProvider.getApplicationContext<Application>())
    private fun item(name: String) = pantry.find(pantry.items(), name)

    @Test
    fun findPrefersAnExactMatchOverASubstring() {
        val list = listOf(Item("Olivenöl extra", 1.0, "ml"), Item("Olivenöl", 1.0, "ml"))
        // An exact match ignoring case wins over a substring; a query that only contains an item's
        // name still finds that item.
        assertSame(list[1], pantry.find(list, "olivenöl"))
        assertSame(list[0], pantry.find(list, "Olivenöl extra vergine"))
        assertNull(pantry.find(list, "Reis"))
    }

    @Test
    fun addPurchasedAddsSameUnitsAndReplacesOtherUnits() {
        pantry.save(listOf(Item("Reis", 500.0, "g"), Item("Milch", 1.0, "l"), Item("Quark", 0.0, "Becher"),
            Item("Salz", 1.0, "Vorrat", staple = true, empty = true)))
        // Reis has the same unit, so 500 + 250 = 750 g; Milch in l and Quark in Becher are
        // replaced by the new amount, the empty staple Salz is refilled, and Eier are added as
        // new.
        pantry.addPurchased(listOf(Triple("Reis", 250.0, "g"), Triple("Milch", 500.0, "ml"),
            Triple("Quark", 500.0, "g"), Triple("Salz", 1.0, "Stück"), Triple("Eier", 6.0, "Stück")))
        assertEquals(750.0 to "g", item("Reis")!!.let { it.qty to it.unit })
        assertEquals(500.0, item("Milch")!!.qty, 0.0)
        assertEquals(500.0 to "g", item("Quark")!!.let { it.qty to it.unit })
        assertFalse(item("Salz")!!.empty)
        assertEquals(LocalDate.now().toString(), item("Eier")!!.lastBought)
    }

    @Test
    fun consumePastDaysSubtractsOnlyPastDaysOnce() {
        val today = LocalDate.now()
        pantry.save(listOf(Item("Reis", 500.0, "g"), Item("Lachs", 200.0, "g"), Item("Salz", 1.0, "Vorrat", staple = true)))
        pantry.planUsage(listOf(Pantry.Usage(today.minusDays(1), "Reis", 200.0, "g"), Pantry.Usage(today.minusDays(1), "Lachs", 250.0, "g"),
            Pantry.Usage(today.minusDays(1), "Salz", 5.0, "g"), Pantry.Usage(today, "Reis", 100.0, "g")))
        // The second call must not subtract again; today's usage stays open.
        pantry.consumePastDays()
        pantry.consumePastDays()
        // Reis is 500 − 200 = 300 g, Lachs going below zero disappears, and the staple Salz keeps
        // its quantity.
        assertEquals(300.0, item("Reis")!!.qty, 0.0)
        assertNull(item("Lachs"))
        assertEquals(1.0, item("Salz")!!.qty, 0.0)
    }

    @Test
    fun shoppingNeedsAddBufferStaplesAndMinimumStock() {
        pantry.save(listOf(Item("Reis", 300.0, "g"), Item("Nudeln", 580.0, "g"), Item("Salz", 1.0, "Vorrat", staple = true),
            Item("Pfeffer", 1.0, "Vorrat", staple = true, empty = true), Item("Tee", 1.0, "Packung", minQty = 3.0)))
        // Nudeln, with 580 g in stock against 500 g needed, are expected to produce no line.
        val needs = pantry.shoppingNeeds(listOf(Triple("Reis", 500.0, "g"), Triple("Nudeln", 500.0, "g"),
            Triple("Salz", 10.0, "g"), Triple("Milch", 200.0, "ml")))
        // Reis needs 500 × 1.2 − 300 = 300 g and Milch needs 200 × 1.2 = 240 ml; the empty staple
        // Pfeffer comes without an amount, and Tee is topped up from 1 to its minimum of 3.
        assertEquals(listOf("Reis" to "300 g", "Milch" to "240 ml", "Pfeffer" to "", "Tee" to "2 Packung"), needs)
    }
}
