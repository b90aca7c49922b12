/*
 * Types a birth year and a Claude key into MainActivity's setup fields, then reads both back
 * through a new Settings built on the activity. No save button is pressed, so the test passes only
 * if each value is stored as it is typed.
 */
package cc.zallarex.essensplan.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import cc.zallarex.essensplan.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun typedValueIsStored() {
        // performScrollTo brings the field into view inside the scrolling form before its text is
        // replaced.
        rule.onNodeWithText("Geburtsjahr").performScrollTo().performTextReplacement("1990")
        rule.onNodeWithText("Claude API-Key").performScrollTo().performTextReplacement("sk-test")
        // A new Settings object rather than the screen's state, so the assertions see only what
        // was stored.
        val fresh = Settings(rule.activity)
        assertEquals("1990", fresh.birthYear)
        assertEquals("sk-test", fresh.claudeKey)
    }
}
