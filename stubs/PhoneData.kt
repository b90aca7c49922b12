/*
 * The data that the stand-ins hold, read from the JSON files in stubs/data (see the README):
 * accounts.json (the services' accounts and keys, which fillSettings also types into the app's
 * settings), recipes.json (YAZIO), offers.json (marktguru), phone.json (calendar events, health
 * records and location, with days counted from today).
 */
package cc.zallarex.essensplan.stubs

import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import cc.zallarex.essensplan.data.Settings
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

object PhoneData {
    private fun file(name: String) = File("stubs/data/$name").readText()
    val accounts get() = JSONObject(file("accounts.json"))

    fun load(context: Context) {
        val a = accounts
        LlmStandIn.claudeKey = a.getJSONObject("claude").getString("key")
        LlmStandIn.geminiKey = a.getJSONObject("gemini").getString("key")
        YazioStandIn.email = a.getJSONObject("yazio").getString("email")
        YazioStandIn.password = a.getJSONObject("yazio").getString("password")
        YazioStandIn.recipes = JSONArray(file("recipes.json"))
        BringStandIn.email = a.getJSONObject("bring").getString("email")
        BringStandIn.password = a.getJSONObject("bring").getString("password")
        BringStandIn.lists.clear()
        MarktguruStandIn.apiKey = a.getJSONObject("marktguru").getString("apiKey")
        MarktguruStandIn.clientKey = a.getJSONObject("marktguru").getString("clientKey")
        MarktguruStandIn.offers = JSONArray(file("offers.json"))

        val phone = JSONObject(file("phone.json"))
        val zone = ZoneId.systemDefault()
        CalendarStandIn.events.clear()
        phone.getJSONArray("calendar").objects().forEach { e ->
            val day = LocalDate.now().plusDays(e.getLong("day"))
            val begin = if (e.optBoolean("allDay")) day.atStartOfDay(ZoneOffset.UTC) else day.atTime(LocalTime.parse(e.getString("time"))).atZone(zone)
            val end = if (e.optBoolean("allDay")) begin.plusDays(1) else begin.plusMinutes(e.getLong("minutes"))
            CalendarStandIn.events += CalendarStandIn.Event(e.optString("title").ifEmpty { null },
                begin.toInstant().toEpochMilli(), end.toInstant().toEpochMilli(), e.optBoolean("allDay"))
        }
        HealthStandIn.records.clear()
        phone.getJSONArray("health").objects().forEach { HealthStandIn.records += record(it) }

        val place = phone.getJSONObject("location")
        val lm = context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = place.getDouble("latitude"); longitude = place.getDouble("longitude"); time = System.currentTimeMillis()
        })
        GeocoderStandIn.addresses.clear()
        GeocoderStandIn.addresses += Address(Locale.GERMANY).apply {
            latitude = place.getDouble("latitude"); longitude = place.getDouble("longitude")
            postalCode = place.getString("postalCode"); locality = place.optString("city")
        }
    }

    /** Types the accounts and keys into the app's settings, as a user would on the setup screen. */
    fun fillSettings(context: Context) {
        val a = accounts
        Settings(context).apply {
            claudeKey = a.getJSONObject("claude").getString("key")
            geminiKey = a.getJSONObject("gemini").getString("key")
            yazioEmail = a.getJSONObject("yazio").getString("email")
            yazioPassword = a.getJSONObject("yazio").getString("password")
            bringEmail = a.getJSONObject("bring").getString("email")
            bringPassword = a.getJSONObject("bring").getString("password")
        }
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /** {"type", "daysAgo", "value", "minutes" for spans, "title" for workouts} */
    private fun record(r: JSONObject): androidx.health.connect.client.records.Record {
        val t = Instant.now().minus(Duration.ofDays(r.getLong("daysAgo")))
        val end = t.plus(Duration.ofMinutes(r.optLong("minutes", 1)))
        val v = r.optDouble("value", 0.0)
        val m = Metadata.manualEntry()
        return when (val type = r.getString("type")) {
            "weight" -> WeightRecord(t, null, Mass.kilograms(v), m)
            "bodyFat" -> BodyFatRecord(t, null, Percentage(v), m)
            "height" -> HeightRecord(t, null, Length.meters(v), m)
            "restingHeartRate" -> RestingHeartRateRecord(t, null, v.toLong(), m)
            "activeCalories" -> ActiveCaloriesBurnedRecord(t, null, end, null, Energy.kilocalories(v), m)
            "steps" -> StepsRecord(t, null, end, null, v.toLong(), m)
            "sleep" -> SleepSessionRecord(t, null, end, null, m)
            "exercise" -> ExerciseSessionRecord(t, null, end, null, m, ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT, r.optString("title").ifEmpty { null }, exerciseRoute = null)
            else -> error("unknown health record type $type")
        }
    }
}
