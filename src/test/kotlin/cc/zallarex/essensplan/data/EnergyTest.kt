/*
 * Checks Energy.bmr and Energy.targets with fixed body snapshots and calendar events. It covers
 * the two BMR formulas, the cap on active calories, and protein per kilogram of lean mass. It also
 * covers the extra kcal and the note that sport days and all-day rest days add.
 */
package cc.zallarex.essensplan.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnergyTest {
    private val settings = Settings(ApplicationProvider.getApplicationContext<Application>())
    private val day = LocalDate.of(2026, 3, 2)
    private fun body(fat: Double? = null, active: Double? = null) =
        HealthRepo.Snapshot(80.0, fat, 180.0, active, null, null, null, emptyList())
    private fun event(title: String, minutes: Long = 60, allDay: Boolean = false, sport: Boolean = true) =
        CalendarRepo.Event(day, title, minutes, allDay, sport)

    @Test
    fun bmrUsesKatchMcArdleWithBodyFatElseMifflin() {
        // Katch-McArdle with lean mass 80 × 0.8 = 64 gives 370 + 21.6 × 64 = 1752.4; Mifflin gives
        // 800 + 1125 − 150 + 5 = 1780 for men and −161 instead of +5, which is 1614, for women.
        assertEquals(1752.4, Energy.bmr(80.0, 20.0, 180.0, 30, male = true), 1e-9)
        assertEquals(1780.0, Energy.bmr(80.0, null, 180.0, 30, male = true), 1e-9)
        assertEquals(1614.0, Energy.bmr(80.0, null, 180.0, 30, male = false), 1e-9)
    }

    @Test
    fun activeCaloriesAreCappedAtHalfTheBmr() {
        // The stored birth year makes the age 30, which matches the Mifflin value 1780.
        settings.birthYear = (LocalDate.now().year - 30).toString()
        val target = Energy.targets(listOf(day), emptyList(), body(active = 5000.0), settings).single()
        // 5000 active kcal are expected to be cut to half the BMR, 890, counted at 0.6: 1780 + 534
        // = 2314; with no body fat given, lean mass is 82 % of the weight at 2.0 g per kg.
        assertEquals((1780 + 0.5 * 1780 * 0.6).toInt(), target.kcal)
        assertEquals((80 * 0.82 * 2.0).toInt(), target.proteinG)
    }

    @Test
    fun sportAndRestDaysChangeTargetsAndNote() {
        val base = Energy.targets(listOf(day), emptyList(), body(fat = 20.0), settings).single()
        val sport = Energy.targets(listOf(day), listOf(event("Laufen", 60), event("Arzt", sport = false)), body(fat = 20.0), settings).single()
        // A 60-minute sport event adds 660 kcal and raises protein to 2.4 g per kg of the 64 kg
        // lean mass; the note lists sport with minutes, then other appointments.
        assertEquals(base.kcal + 660, sport.kcal)
        assertEquals((64 * 2.4).toInt(), sport.proteinG)
        assertEquals("Sport: Laufen 60 min | Termine: Arzt", sport.note)
        val rest = Energy.targets(listOf(day), listOf(event("Urlaub", allDay = true, sport = false)), body(fat = 20.0), settings).single()
        // An all-day event that is not sport counts as a rest day and adds 150 kcal.
        assertEquals(base.kcal + 150, rest.kcal)
    }
}
