/*
 * Drives PlanActivity through the compose rule. A generated plan must show its closing status. A
 * missing language-model key must end in an error status. "Einkauf erledigt" must book the stored
 * shopping list into the pantry.
 */
package cc.zallarex.essensplan.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cc.zallarex.essensplan.data.Pantry
import cc.zallarex.essensplan.data.Settings
import cc.zallarex.essensplan.stubs.PhoneData
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanScreenTest {
    @get:Rule val rule = createAndroidComposeRule<PlanActivity>()

    /**
     * Waits up to 60 seconds for the text, then finds the button under its idle label again, which
     * shows that busy was reset.
     */
    private fun generateAndWaitFor(text: String) {
        rule.onNodeWithText("Plan erstellen").performClick()
        rule.waitUntil(60_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Plan erstellen").assertIsEnabled()
    }

    @Test
    fun generateShowsPlanAndClosingStatus() {
        PhoneData.fillSettings(rule.activity)
        // With filled settings Claude is expected to answer, and the Bring count appears because
        // sending to Bring is on by default in this screen.
        generateAndWaitFor("Fertig (Claude")
        rule.onNodeWithText("Frühstück: Protein-Porridge", substring = true).assertExists()
        rule.onNodeWithText("Artikel an Bring gesendet", substring = true).assertExists()
    }

    @Test
    fun withoutLlmKeyTheStatusShowsTheError() {
        // Without fillSettings no key is present, so runPlan's catch writes the combined error
        // into the status.
        generateAndWaitFor("Fehler: Keine KI erreichbar")
    }

    @Test
    fun shoppingDoneBooksTheListIntoThePantry() {
        val settings = Settings(rule.activity)
        // "1,5 kg" uses a decimal comma; the empty specifications of Milch and Salz must still be
        // booked.
        settings.lastShopping = """[{"n":"Reis","s":"1,5 kg"},{"n":"Milch","s":""},{"n":"Salz","s":""}]"""
        // Salz is marked empty first, so booking has to refill it.
        Pantry(rule.activity).let { p -> p.save(p.items().onEach { if (it.name == "Salz") it.empty = true }) }
        rule.onNodeWithText("Einkauf erledigt").performClick()
        rule.onNodeWithText("Einkauf ist im Vorrat gebucht").assertExists()
        val pantry = Pantry(rule.activity)
        val items = pantry.items()
        // The comma is read as 1.5 kg, and Milch without a specification becomes 1 Stück.
        assertEquals(1.5 to "kg", pantry.find(items, "Reis")!!.let { it.qty to it.unit })
        assertEquals(1.0 to "Stück", pantry.find(items, "Milch")!!.let { it.qty to it.unit })
        assertEquals(false, pantry.find(items, "Salz")!!.empty)
        // After booking, the stored shopping list is cleared to an empty array.
        assertEquals("[]", Settings(rule.activity).lastShopping)
    }
}
