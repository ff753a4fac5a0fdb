/*
 * Stand-in for the Health Connect service, which Robolectric does not have: a shadow of the
 * platform's HealthConnectManager that holds the records put into it and answers readRecords,
 * aggregate and aggregateGroupByPeriod from them, and a helper that publishes the service and marks
 * health permissions granted, as the user's tap in Health Connect's dialog would.
 */
package org.tordatix.stubs

import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.AggregateRecordsGroupedByPeriodResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.os.Binder
import android.os.OutcomeReceiver
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import java.time.Instant
import java.time.Period
import java.time.ZoneId
import java.util.concurrent.Executor
import kotlin.math.roundToLong

@Implements(HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {

    companion object {
        /** The records the service holds. */
        val records = mutableListOf<Record>()

        /** Publishes an empty service, so Health Connect is available. */
        fun publish() {
            records.clear()
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java,
                IHealthConnectService.Stub.asInterface(Binder()))
            ShadowServiceManager.setServiceAvailability("healthconnect", true)
        }

        /** Marks these of the app's requested permissions granted. */
        fun grant(ctx: Context, permissions: Collection<String>) {
            val info = shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName)
            info.requestedPermissions!!.forEachIndexed { i, p ->
                if (p in permissions) info.requestedPermissionsFlags!![i] =
                    info.requestedPermissionsFlags!![i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
            }
        }

        private fun start(r: Record): Instant = if (r is IntervalRecord) r.startTime else (r as InstantRecord).time

        private fun inRange(r: Record, f: TimeRangeFilter): Boolean {
            val t = start(r)
            return when (f) {
                is TimeInstantRangeFilter -> (f.startTime == null || !t.isBefore(f.startTime)) &&
                    (f.endTime == null || t.isBefore(f.endTime))
                is LocalTimeRangeFilter -> t.atZone(ZoneId.systemDefault()).toLocalDateTime().let {
                    (f.startTime == null || !it.isBefore(f.startTime)) && (f.endTime == null || it.isBefore(f.endTime))
                }
                else -> false
            }
        }

        private fun value(r: Record): Double = when (r) {
            is StepsRecord -> r.count.toDouble()
            is DistanceRecord -> r.distance.inMeters
            is ActiveCaloriesBurnedRecord -> r.energy.inCalories
            is TotalCaloriesBurnedRecord -> r.energy.inCalories
            is RestingHeartRateRecord -> r.beatsPerMinute.toDouble()
            else -> 0.0
        }

        /** Each type's result over the records in range; a type with no records has none. */
        private fun results(types: Set<AggregationType<*>>, f: TimeRangeFilter): Map<Int, AggregateResult<*>> {
            val out = mutableMapOf<Int, AggregateResult<*>>()
            for (type in types) {
                val values = records.filter { it.recordType in type.applicableRecordTypeIds && inRange(it, f) }.map(::value)
                if (values.isEmpty()) continue
                val v = when (type.aggregateOperationType) {
                    AggregationType.AVG -> values.average()
                    AggregationType.MIN -> values.min()
                    AggregationType.MAX -> values.max()
                    AggregationType.COUNT -> values.size.toDouble()
                    else -> values.sum()
                }
                val result: Any = when (type.aggregateResultClass) {
                    Length::class.java -> Length.fromMeters(v)
                    Energy::class.java -> Energy.fromCalories(v)
                    java.lang.Double::class.java -> v
                    else -> v.roundToLong()
                }
                // Data origins are always an empty list here, whereas the real service reports
                // which apps contributed the records.
                out[type.aggregationTypeIdentifier] = AggregateResult(result).setDataOrigins(emptyList())
            }
            return out
        }
    }

    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor,
                                 callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        val f = (request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter!!
        // The stub answers without checking the caller's read permissions, which the real service
        // enforces. It also ignores the request's data-origin filter, page size and page token,
        // and returns every match in one response.
        val found = records.filter { request.recordType.isInstance(it) && inRange(it, f) }.map { request.recordType.cast(it)!! }
        executor.execute { callback.onResult(ReadRecordsResponse(found, -1)) }
    }

    @Implementation
    fun <T> aggregate(request: AggregateRecordsRequest<T>, executor: Executor,
                      callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>) {
        // The request's data-origin filter is ignored, so records from every source are
        // aggregated.
        val r = AggregateRecordsResponse<T>(results(request.aggregationTypes, request.timeRangeFilter))
        executor.execute { callback.onResult(r) }
    }

    /** One bucket per period from the start of the local range to its end. */
    @Implementation
    fun <T> aggregateGroupByPeriod(request: AggregateRecordsRequest<T>, period: Period, executor: Executor,
                                   callback: OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException>) {
        val f = request.timeRangeFilter as LocalTimeRangeFilter
        val buckets = mutableListOf<AggregateRecordsGroupedByPeriodResponse<T>>()
        var from = f.startTime!!
        while (from.isBefore(f.endTime)) {
            val to = from.plus(period)
            val bucket = LocalTimeRangeFilter.Builder().setStartTime(from).setEndTime(to).build()
            buckets += AggregateRecordsGroupedByPeriodResponse(from, to, results(request.aggregationTypes, bucket))
            from = to
        }
        executor.execute { callback.onResult(buckets) }
    }
}
