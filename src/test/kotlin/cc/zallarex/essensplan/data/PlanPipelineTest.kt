package cc.zallarex.essensplan.data

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cc.zallarex.essensplan.stubs.BringStandIn
import cc.zallarex.essensplan.stubs.Phone
import cc.zallarex.essensplan.stubs.PhoneData
import cc.zallarex.essensplan.stubs.YazioStandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlanPipelineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun user() {
        Phone.grantAll(app)
        PhoneData.fillSettings(app)
    }

    /**
     * Reads the stored shopping list, a JSON array of objects with name "n" and specification "s",
     * as a map from name to specification.
     */
    private fun shopping() = JSONArray(Settings(app).lastShopping).let { a ->
        (0 until a.length()).associate { a.getJSONObject(it).getString("n") to a.getJSONObject(it).getString("s") }
    }

    @Test
    fun runPlansFromHealthCalendarRecipesAndOffers() = runBlocking {
        val today = LocalDate.now()
        val out = PlanGenerator(app).run(today, today.plusDays(1), sendToBring = true) {}
        assertEquals(emptyList<String>(), out.warnings)
        // today has the CrossFit session, tomorrow only an appointment
        val targets = Regex("\\(Ziel (\\d+) kcal\\)").findAll(out.text).map { it.groupValues[1].toInt() }.toList()
        assertEquals(2, targets.size)
        assertTrue(out.text, targets[0] > targets[1])
        assertTrue(out.text.contains("Frühstück: Protein-Porridge · 520 kcal · 38 g P"))
        assertTrue(out.text, out.text.contains("Empfehlung: Lidl"))
        assertTrue(shopping().containsKey("Hähnchenbrust"))
        // Bring is expected to receive exactly the names of the stored shopping list, and the
        // reported count must match.
        val arrived = BringStandIn.lists.getValue(BringStandIn.listUuid)
        assertEquals(shopping().keys, arrived.keys)
        assertEquals(arrived.size, out.bringAdded)
        assertTrue(Settings(app).lastPlanTitle.isNotBlank())
    }

    @Test
    fun withoutCalendarPermissionThePlanSaysSo() = runBlocking {
        // Without calendar access, the plan must still be made, with a single warning beginning
        // "Kalender: ".
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR)
        val out = PlanGenerator(app).run(LocalDate.now(), LocalDate.now(), sendToBring = false) {}
        assertTrue(out.warnings.toString(), out.warnings.single().startsWith("Kalender: "))
        assertTrue(out.text.contains("Frühstück"))
    }

    @Test
    fun usageOfOneIngredientAcrossMealsIsSummedBeforeShopping() = runBlocking {
        // Replaces the recipes with one own recipe of one portion holding 200 g Reis.
        YazioStandIn.recipes = JSONArray().put(JSONObject("""{"id":"r","own":true,"name":"Reispfanne","portion_count":1,
            "servings":[{"amount":200,"serving":"g","name":"Reis"}]}"""))
        PlanGenerator(app).run(LocalDate.now(), LocalDate.now(), sendToBring = false) {}
        // three meals of 200 g are 600 g, with the buffer 720 g
        assertEquals("720 g", shopping()["Reis"])
    }
}
