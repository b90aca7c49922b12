/*
 * Reads event instances between two dates from the Android calendar provider, sorted by start
 * time. Each instance becomes an Event with its start day, duration, all-day flag and whether its
 * title matches a sport keyword. Energy.targets consumes the result.
 */
package cc.zallarex.essensplan.data

import android.content.ContentUris
import android.content.Context
import android.provider.CalendarContract
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Kalender-Reader über den Android CalendarProvider. Ein Termin gilt als Sport, wenn sein Titel
 * eines der Sportart-Keywords enthält.
 */
class CalendarRepo(private val context: Context) {

    data class Event(
        val day: LocalDate,
        val title: String,
        val minutes: Long,
        val allDay: Boolean,
        val isSport: Boolean
    )

    fun events(from: LocalDate, to: LocalDate, sportKeywords: List<String>): List<Event> {
        val zone = ZoneId.systemDefault()
        val s = from.atStartOfDay(zone).toInstant().toEpochMilli()
        /**
         * The end bound is midnight after `to`, so events on the last day are included.
         */
        val t = to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()

        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also { ContentUris.appendId(it, s); ContentUris.appendId(it, t) }
            .build()
        val projection = arrayOf(
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY
        )

        val out = mutableListOf<Event>()
        context.contentResolver.query(uri, projection, null, null, "begin")?.use { c ->
            while (c.moveToNext()) {
                // Instances without a title are skipped.
                val title = c.getString(0) ?: continue
                val begin = c.getLong(1)
                val end = c.getLong(2)
                val lower = title.lowercase()
                val allDay = c.getInt(3) == 1
                // The day comes from the start time, in the device zone, or in UTC for all-day
                // instances, which start at UTC midnight. An event crossing midnight counts only for
                // its first day.
                val day = Instant.ofEpochMilli(begin).atZone(if (allDay) ZoneOffset.UTC else zone).toLocalDate()
                // Duration is truncated to whole minutes, so 45 min 50 s gives 45. Blank keywords
                // are ignored, and matching is a case-insensitive substring test on trimmed
                // keywords.
                out += Event(
                    day = day,
                    title = title,
                    minutes = (end - begin) / 60000,
                    allDay = allDay,
                    isSport = sportKeywords.any { kw -> kw.isNotBlank() && lower.contains(kw.trim().lowercase()) }
                )
            }
        }
        return out
    }
}
