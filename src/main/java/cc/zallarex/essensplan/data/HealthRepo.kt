/*
 * Collects a short health summary from Health Connect, where any missing value stays null and can
 * be turned into German text lines. snapshot() first calls hasAllPermissions(), which checks
 * availability before it touches the client. It then makes single-record reads for the latest
 * values, one aggregate over 14 days, and full reads of sleep and exercise sessions over 7 days.
 * Snapshot.asText() formats the result, and PERMISSIONS is the one set that the grant check
 * compares against.
 */
package cc.zallarex.essensplan.data

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant

/**
 * Liest Gesundheitsdaten (Gewicht, Aktivität, Schlaf, Training) aus Health Connect.
 */
class HealthRepo(context: Context) {

    /** true, wenn Health Connect auf dem Gerät verfügbar ist. */
    val available: Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    /**
     * The client is only created on first access, and hasAllPermissions() returns before touching
     * it when Health Connect is unavailable, so getOrCreate is never reached on such devices
     * through snapshot().
     */
    private val client by lazy { HealthConnectClient.getOrCreate(context) }

    /** true, wenn alle nötigen Berechtigungen erteilt sind. */
    suspend fun hasAllPermissions(): Boolean {
        if (!available) return false
        val granted = client.permissionController.getGrantedPermissions()
        // Every one of the ten entries in PERMISSIONS must be granted, so a single missing grant
        // makes snapshot() return the all-empty result.
        return granted.containsAll(PERMISSIONS)
    }

    /**
     * Liest eine kompakte Zusammenfassung der letzten Wochen.
     * Ohne Berechtigungen bleiben alle Werte leer.
     */
    suspend fun snapshot(): Snapshot {
        // The same shape as a snapshot with no data: seven nulls and an empty workout list.
        if (!hasAllPermissions()) return Snapshot(null, null, null, null, null, null, null, emptyList())
        // One shared instant, so every time window ends at the same moment.
        val now = Instant.now()

        // Each metric has its own window: 60 days here and for body fat, 3650 for height, 7 for
        // resting heart rate. A newer entry outside its window yields null.
        val weight = latest<WeightRecord>(range(now, 60))?.weight?.inKilograms
        val bodyFat = latest<BodyFatRecord>(range(now, 60))?.percentage?.value
        // Converts metres to centimetres, e.g. 1.78 m gives 178.0.
        val height = latest<HeightRecord>(range(now, 3650))?.height?.inMeters?.times(100)
        val resting = latest<RestingHeartRateRecord>(range(now, 7))?.beatsPerMinute

        val agg = client.aggregate(
            AggregateRequest(
                metrics = setOf(
                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                    StepsRecord.COUNT_TOTAL
                ),
                timeRangeFilter = range(now, 14)
            )
        )
        // Averages over all 14 days, not over the days with data: 7000 kcal in the window gives
        // 500.0 per day even if only three days were recorded.
        val days = 14.0
        val activeAvg = agg[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]
            ?.inKilocalories?.div(days)
        // The Long step total divided by a Double gives a Double, e.g. 98000 steps gives 7000.0.
        val stepsAvg = agg[StepsRecord.COUNT_TOTAL]?.let { it / days }

        val sleep = client.readRecords(
            ReadRecordsRequest(SleepSessionRecord::class, range(now, 7))
        ).records
        val sleepAvg = if (sleep.isEmpty()) null else {
            // Sums whole-minute session lengths and divides by 7 nights regardless of how many
            // sessions exist: 480 + 420 minutes gives 900 / 60 / 7 ≈ 2.14 h.
            sleep.sumOf { Duration.between(it.startTime, it.endTime).toMinutes() } / 60.0 / 7
        }

        // With the request's default ascending order, takeLast(6) keeps the six latest sessions of
        // the returned page, and untitled ones are labelled "Training".
        val workouts = client.readRecords(
            ReadRecordsRequest(ExerciseSessionRecord::class, range(now, 7))
        ).records.takeLast(6).map {
            "${it.title ?: "Training"} (${Duration.between(it.startTime, it.endTime).toMinutes()} min)"
        }

        return Snapshot(
            weightKg = weight,
            bodyFatPct = bodyFat,
            heightCm = height,
            avgActiveKcal14d = activeAvg,
            avgSteps14d = stepsAvg,
            avgSleepH7d = sleepAvg,
            restingHr = resting,
            recentWorkouts = workouts
        )
    }

    /**
     * Window from `days` days before now up to now.
     */
    private fun range(now: Instant, days: Long) =
        TimeRangeFilter.between(now.minus(Duration.ofDays(days)), now)

    /** Neuester Eintrag des Typs im Zeitraum (absteigend sortiert, nur einer). */
    private suspend inline fun <reified T : Record> latest(filter: TimeRangeFilter): T? =
        client.readRecords(
            ReadRecordsRequest(T::class, filter, ascendingOrder = false, pageSize = 1)
        ).records.firstOrNull()

    /** Zusammenfassung der Gesundheitsdaten; fehlende Werte sind null. */
    data class Snapshot(
        val weightKg: Double?,
        val bodyFatPct: Double?,
        val heightCm: Double?,
        val avgActiveKcal14d: Double?,
        val avgSteps14d: Double?,
        val avgSleepH7d: Double?,
        val restingHr: Long?,
        val recentWorkouts: List<String>
    ) {
        // Each missing value prints "unbekannt". The %.1f formatting uses the default locale, so
        // the decimal separator can vary.
        fun asText(): String = buildString {
            appendLine("Gewicht: ${weightKg?.let { "%.1f kg".format(it) } ?: "unbekannt"}")
            appendLine("Körperfett: ${bodyFatPct?.let { "%.1f %%".format(it) } ?: "unbekannt"}")
            // toInt() truncates rather than rounds, e.g. 499.9 prints 499.
            appendLine("Ø aktive kcal/Tag (14 T): ${avgActiveKcal14d?.toInt() ?: "unbekannt"}")
            appendLine("Ø Schritte/Tag (14 T): ${avgSteps14d?.toInt() ?: "unbekannt"}")
            appendLine("Ø Schlaf (7 T): ${avgSleepH7d?.let { "%.1f h".format(it) } ?: "unbekannt"}")
            appendLine("Ruhepuls: ${restingHr ?: "unbekannt"}")
            if (recentWorkouts.isNotEmpty()) {
                // The workout line is left out entirely when the list is empty.
                appendLine("Letzte Einheiten: ${recentWorkouts.joinToString("; ")}")
            }
        }
    }

    companion object {
        /**
         * The full set of read permissions, which hasAllPermissions() requires in its entirety.
         */
        val PERMISSIONS: Set<String> = setOf(
            HealthPermission.getReadPermission(WeightRecord::class),
            HealthPermission.getReadPermission(BodyFatRecord::class),
            HealthPermission.getReadPermission(LeanBodyMassRecord::class),
            HealthPermission.getReadPermission(HeightRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            HealthPermission.getReadPermission(RestingHeartRateRecord::class)
        )

        /** The part of PERMISSIONS that the app holds, read without suspending. */
        fun granted(context: Context): Set<String> =
            PERMISSIONS.filter { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }.toSet()
    }
}
