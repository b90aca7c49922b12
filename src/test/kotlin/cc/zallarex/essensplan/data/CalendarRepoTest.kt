/*
 * Checks CalendarRepo.events against CalendarStandIn. Events must fall within the day range and
 * arrive sorted by start. Untitled events are dropped. Sport is flagged by keyword. All-day events
 * keep their UTC date even when the device's zone lies west of UTC.
 */
package cc.zallarex.essensplan.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cc.zallarex.essensplan.stubs.CalendarStandIn
import cc.zallarex.essensplan.stubs.Phone
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarRepoTest {
    @Test
    fun eventsInRangeWithSportKeywordsAndWithoutUntitled() {
        val day = LocalDate.of(2026, 3, 2)
        // Local midnight of day plus whole hours in milliseconds; at(72) is three days later and
        // so falls outside the range day to day+1.
        fun at(hour: Long) = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + hour * 3_600_000
        // All-day events are stored at UTC midnight, here the start of the next day.
        val utcMidnight = day.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        Phone.grantAll(ApplicationProvider.getApplicationContext())
        CalendarStandIn.events.apply {
            clear()
            // Ends 10 seconds before 19:00, so 59 min 50 s is expected as 59 minutes; the keyword
            // " crossfit" still has to match it despite its space and case.
            add(CalendarStandIn.Event("Abend-CROSSFIT", at(18), at(19) - 10_000, false))
            // Has no title, so it must not appear in the result.
            add(CalendarStandIn.Event(null, at(8), at(9), false))
            add(CalendarStandIn.Event("Zahnarzt", at(10), at(11), false))
            add(CalendarStandIn.Event("Urlaub", utcMidnight, utcMidnight + 86_400_000, true))
            add(CalendarStandIn.Event("Laufen", at(72), at(73), false))
        }
        val events = CalendarRepo(ApplicationProvider.getApplicationContext<Application>())
            .events(day, day.plusDays(1), listOf(" crossfit", "", "lauf"))
        // Zahnarzt at 10:00 comes before Abend-CROSSFIT at 18:00 although it was added later; the
        // blank keyword must not flag Zahnarzt as sport.
        assertEquals(listOf(
            CalendarRepo.Event(day, "Zahnarzt", 60, false, false),
            CalendarRepo.Event(day, "Abend-CROSSFIT", 59, false, true),
            CalendarRepo.Event(day.plusDays(1), "Urlaub", 1440, true, false),
        ), events)
    }

    @Test
    fun allDayEventKeepsItsDayWestOfUtc() {
        val zone = TimeZone.getDefault()
        // In New York, UTC midnight is 19:00 on the previous local day, yet the expected date
        // stays day; the finally block restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val day = LocalDate.of(2026, 3, 2)
            val begin = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            Phone.grantAll(ApplicationProvider.getApplicationContext())
            CalendarStandIn.events.apply { clear(); add(CalendarStandIn.Event("Urlaub", begin, begin + 86_400_000, true)) }
            val events = CalendarRepo(ApplicationProvider.getApplicationContext<Application>()).events(day, day, emptyList())
            assertEquals(listOf(CalendarRepo.Event(day, "Urlaub", 1440, true, false)), events)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
