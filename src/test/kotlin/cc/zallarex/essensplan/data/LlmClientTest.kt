package cc.zallarex.essensplan.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cc.zallarex.essensplan.stubs.PhoneData
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LlmClientTest {
    private val settings = Settings(ApplicationProvider.getApplicationContext<Application>())
        .also { PhoneData.fillSettings(ApplicationProvider.getApplicationContext()) }
    private val prompt = "Tagesziele (fest berechnet, ±10 % einhalten):\n- 2026-03-02 (Mo.): 2500 kcal, 150 g Protein\n"

    @Test
    fun geminiAnswersWhenClaudeFails() {
        // A wrong Claude key makes Claude's request fail, so the answer has to come from Gemini.
        settings.claudeKey = "falsch"
        val r = LlmClient(settings).complete("system", prompt)
        assertTrue(r.provider.startsWith("Gemini"))
        assertTrue(r.text.contains("\"datum\":\"2026-03-02\""))
    }

    @Test
    fun theErrorNamesBothWhenNeitherAnswers() {
        // The empty Claude key fails before any request; the wrong Gemini key is expected to fail
        // with HTTP 401, and both reasons must appear in one message.
        settings.claudeKey = ""
        settings.geminiKey = "falsch"
        val e = assertThrows(IllegalStateException::class.java) { LlmClient(settings).complete("system", prompt) }
        assertTrue(e.message, e.message!!.contains("Claude: kein API-Key") && e.message!!.contains("Gemini: HTTP 401"))
    }
}
