/*
 * Checks YazioClient.recipes against YazioStandIn. It covers own and favourite recipes, each
 * fetched once, and the nutrition values and ingredient lines. It covers recipes that fail and the
 * limit on fetched ids. It also covers login failure and empty credentials.
 */
package cc.zallarex.essensplan.data

import cc.zallarex.essensplan.stubs.YazioStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YazioClientTest {
    private val client = YazioClient(YazioStandIn.email, YazioStandIn.password)

    @Test
    fun recipesFromBothListsOnceEachPerPortion() {
        val recipes = client.recipes()
        // Recipes from both lists appear once each, in this order.
        assertEquals(listOf("Protein-Porridge", "Hähnchen-Reis-Pfanne", "Lachs mit Kartoffeln"), recipes.map { it.name })
        val pan = recipes[1]
        assertEquals(Triple(700, 55, 2), Triple(pan.kcal, pan.proteinG, pan.servings))
        // Each ingredient line is amount, unit and name joined by spaces.
        assertEquals(listOf("400 g Hähnchenbrust", "150 g Reis", "300 g Brokkoli"), pan.ingredients)
        assertEquals("2 Eier", recipes[2].ingredients.last())
    }

    @Test
    fun aRecipeThatFailsIsSkippedAndSixtyAreTheMost() {
        // Its servings are plain strings instead of objects, so fetching it fails.
        YazioStandIn.recipes.put(JSONObject("{\"id\":\"broken\",\"own\":true,\"servings\":[\"200 g Reis\"]}"))
        for (i in 1..70) YazioStandIn.recipes.put(JSONObject().put("id", "r$i").put("favorite", true).put("name", "Rezept $i"))
        // 60 of the 74 ids are fetched: the 3 given, the broken one and r1 to r56
        val recipes = client.recipes()
        // Of the 60 fetched ids the broken one is dropped, which leaves 59, the last being Rezept
        // 56.
        assertEquals(59, recipes.size)
        assertEquals("Rezept 56", recipes.last().name)
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val e = assertThrows(HttpException::class.java) { YazioClient(YazioStandIn.email, "falsch").recipes() }
        assertEquals(401, e.code)
        // Empty credentials give an empty list with no error, while a wrong password throws with
        // code 401.
        assertEquals(emptyList<YazioClient.Recipe>(), YazioClient("", "").recipes())
    }
}
