/*
 * Checks HealthRepo.snapshot: it is all null and empty without permissions, and it is filled from
 * the phone's data once Phone.grantAll has granted them.
 */
package cc.zallarex.essensplan.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cc.zallarex.essensplan.stubs.Phone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthRepoTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun withoutPermissionsTheSnapshotIsEmpty() = runBlocking {
        assertEquals(HealthRepo.Snapshot(null, null, null, null, null, null, null, emptyList()), HealthRepo(app).snapshot())
    }

    @Test
    fun snapshotTakesLatestValuesAndAveragesOverTheWholeWindow() = runBlocking {
        Phone.grantAll(app)
        val s = HealthRepo(app).snapshot()
        assertEquals(82.5, s.weightKg!!, 1e-9)
        assertEquals(182.0, s.heightCm!!, 1e-9)
        // Averages divide by the whole window of 14 days, or 7 for sleep, not by the days that
        // have data; 870 sleep minutes become hours per day.
        assertEquals(1950.0 / 14, s.avgActiveKcal14d!!, 1e-9)
        assertEquals(21500.0 / 14, s.avgSteps14d!!, 1e-9)
        assertEquals(870.0 / 60 / 7, s.avgSleepH7d!!, 1e-9)
        assertEquals(listOf("CrossFit (60 min)"), s.recentWorkouts)
    }
}
