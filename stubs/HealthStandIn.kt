/*
 * Stand-in for Health Connect, which the phone provides and Robolectric lacks. The shadow of
 * HealthConnectClient's companion (registered in robolectric.properties) reports the SDK as
 * available and hands out a client that answers, from the records it holds, what HealthRepo
 * calls: the granted permissions (the health permissions the app holds), readRecords (record
 * type, time range, order, page size) and aggregate (active calories and steps over the range).
 */
package cc.zallarex.essensplan.stubs

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.InstantaneousRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.lang.reflect.Proxy
import java.time.Instant
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object HealthStandIn {
    val records = mutableListOf<Record>()

    private fun Record.time(): Instant = when (this) {
        is InstantaneousRecord -> time
        is IntervalRecord -> startTime
        else -> error("unknown record $this")
    }

    private fun TimeRangeFilter.holds(t: Instant) = (startTime == null || !t.isBefore(startTime)) && (endTime == null || t.isBefore(endTime))

    private fun read(r: ReadRecordsRequest<*>): ReadRecordsResponse<Record> {
        val hits = records.filter { r.recordType.isInstance(it) && r.timeRangeFilter.holds(it.time()) }.sortedBy { it.time() }
        // The page token is always null and no read permission is checked. The real client returns
        // a token when more records remain and throws a SecurityException if the permission is
        // missing.
        return ReadRecordsResponse((if (r.ascendingOrder) hits else hits.reversed()).take(r.pageSize), null)
    }

    /** AggregateRequest keeps its metrics and range internal to the library. */
    private fun aggregate(a: AggregateRequest): AggregationResult {
        val range = a.javaClass.getMethod("getTimeRangeFilter\$connect_client_release").invoke(a) as TimeRangeFilter
        val metrics = a.javaClass.getMethod("getMetrics\$connect_client_release").invoke(a) as Set<*>
        val inRange = records.filter { range.holds(it.time()) }
        val doubles = mutableMapOf<String, Double>()
        val longs = mutableMapOf<String, Long>()
        val calories = inRange.filterIsInstance<ActiveCaloriesBurnedRecord>()
        val steps = inRange.filterIsInstance<StepsRecord>()
        if (ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL in metrics && calories.isNotEmpty())
            doubles[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL.metricKey] = calories.sumOf { it.energy.inKilocalories }
        if (StepsRecord.COUNT_TOTAL in metrics && steps.isNotEmpty())
            longs[StepsRecord.COUNT_TOTAL.metricKey] = steps.sumOf { it.count }
        return AggregationResult(longs, doubles, emptySet())
    }

    private fun granted(context: Context): Set<String> =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
            .filter { it.startsWith("android.permission.health.") && context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }.toSet()

    /** The client, with only the members that HealthRepo calls; suspend calls answer at once. */
    fun client(context: Context): HealthConnectClient {
        val permissions = proxy<PermissionController> { name, _ ->
            if (name == "getGrantedPermissions") granted(context) else throw UnsupportedOperationException(name)
        }
        return proxy { name, args ->
            when (name) {
                "getPermissionController" -> permissions
                "readRecords" -> read(args[0] as ReadRecordsRequest<*>)
                "aggregate" -> aggregate(args[0] as AggregateRequest)
                else -> throw UnsupportedOperationException(name)
            }
        }
    }

    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, method, args ->
            when (method.name) {
                "toString" -> "HealthStandIn"
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args?.get(0)
                else -> answer(method.name, args ?: emptyArray())
            }
        } as T

    @Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
    class CompanionShadow {
        @Implementation
        fun getSdkStatus(context: Context, providerPackageName: String) = HealthConnectClient.SDK_AVAILABLE

        @Implementation
        fun getOrCreate(context: Context, providerPackageName: String) = client(context)
    }
}
