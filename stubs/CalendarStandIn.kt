/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar): answers
 * CalendarContract.Instances for the begin and end in the URI with the events it holds that
 * overlap that span, in the projection asked for (title, begin, end, allDay), sorted by begin.
 * Like the phone's provider, it refuses a caller without READ_CALENDAR.
 */
package cc.zallarex.essensplan.stubs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract.Instances

class CalendarStandIn : ContentProvider() {
    data class Event(val title: String?, val begin: Long, val end: Long, val allDay: Boolean)

    companion object {
        val events = mutableListOf<Event>()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        if (context!!.checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("Permission Denial: opening provider requires android.permission.READ_CALENDAR")
        // content://com.android.calendar/instances/when/<begin>/<end>
        val (begin, end) = uri.pathSegments.takeLast(2).map { it.toLong() }
        val columns = projection ?: arrayOf(Instances.TITLE, Instances.BEGIN, Instances.END, Instances.ALL_DAY)
        val cursor = MatrixCursor(columns)
        events.filter { it.begin < end && it.end > begin }.sortedBy { it.begin }.forEach { e ->
            cursor.addRow(columns.map {
                when (it) {
                    Instances.TITLE -> e.title
                    Instances.BEGIN -> e.begin
                    Instances.END -> e.end
                    Instances.ALL_DAY -> if (e.allDay) 1 else 0
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()
}
