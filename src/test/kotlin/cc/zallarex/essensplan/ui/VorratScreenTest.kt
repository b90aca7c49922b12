/*
 * Drives VorratActivity's pantry list through its on-screen controls and checks the outcome in a
 * new Pantry read from storage: the plus and minus buttons change an item's quantity, and the
 * staple switch puts the item on the shopping list. The rows have no semantics nodes of their own,
 * so controls finds a row's controls by position. It scrolls the list to the item's key, takes the
 * bounds of the item's name, and keeps the matching nodes whose vertical centre lies within those
 * bounds.
 */
package cc.zallarex.essensplan.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import cc.zallarex.essensplan.data.Pantry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VorratScreenTest {
    @get:Rule val rule = createAndroidComposeRule<VorratActivity>()

    /**
     * Builds a new Pantry on each call, so it reads the stored quantity; the !! fails the test if
     * the item is not found.
     */
    private fun qty(name: String) = Pantry(rule.activity).let { p -> p.find(p.items(), name)!!.qty }

    /** The controls in the row of that item, left to right (the rows are no semantics nodes). */
    private fun controls(name: String, matcher: SemanticsMatcher): List<SemanticsNodeInteraction> {
        // This assumes that only one node on the screen can scroll and that the list keys its rows
        // by item name; scrolling composes the row so that its nodes exist.
        rule.onNode(hasScrollAction()).performScrollToKey(name)
        // The name's bounds stand in for the row's bounds, so a control counts as part of the row
        // only if its centre lies between the top and bottom of the name text.
        val row = rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot
        val all = rule.onAllNodes(matcher)
        // Takes each node by index so the result holds clickable SemanticsNodeInteractions; the
        // order is the order of the semantics tree.
        return all.fetchSemanticsNodes().indices.map { all[it] }
            .filter { it.fetchSemanticsNode().boundsInRoot.center.y in row.top..row.bottom }
    }

    @Test
    fun plusAndMinusCountAnItem() {
        val buttons = controls("Proteinriegel", hasClickAction())
        // Index 1 is taken as plus and 0 as minus: two pluses and one minus end at 1.0, which
        // requires Proteinriegel to start at 0.
        buttons[1].performClick()
        buttons[1].performClick()
        buttons[0].performClick()
        assertEquals(1.0, qty("Proteinriegel"), 0.0)
        // Exactly one node with text "1" in that row means the displayed count was updated.
        assertEquals(1, controls("Proteinriegel", hasText("1")).size) // shown at once
    }

    @Test
    fun stapleSwitchPutsItOnTheShoppingList() {
        // single() fails if the row holds no switch or more than one.
        controls("Salz", isToggleable()).single().performClick()
        // Off after one click means Salz starts as a staple that is switched on.
        controls("Salz", isToggleable()).single().assertIsOff()
        // With no planned ingredients, Salz appears as a name paired with an empty specification
        // only because of the switch.
        assertTrue("Salz" to "" in Pantry(rule.activity).shoppingNeeds(emptyList()))
    }
}
