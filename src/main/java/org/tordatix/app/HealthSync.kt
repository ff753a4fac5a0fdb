package org.tordatix.app

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlin.reflect.KClass

object HealthSync {

    /**
     * Read permissions for every record type the sync reads, plus background reads.
     */
    val PERMISSIONS = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(BodyFatRecord::class),          // scale %fat
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),     // nightly sleep total
        HealthPermission.getReadPermission(RestingHeartRateRecord::class), // resting HR (daily avg)
        HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND,
    )

    private fun <T : Record> KClass<T>.readPermission() = HealthPermission.getReadPermission(this)

    /**
     * Reads Health Connect data from the day of the last successful sync (6 to 30 days back),
     * posts it to the sync URL and returns a short status line.
     */
    suspend fun sync(ctx: Context): String = withContext(Dispatchers.IO) {
        val url = Prefs.syncUrl(ctx)
        // Returns without saving a last result, unlike the other early exits.
        if (url.isBlank()) return@withContext "not connected"
        if (HealthConnectClient.getSdkStatus(ctx) != HealthConnectClient.SDK_AVAILABLE)
            return@withContext save(ctx, "Health Connect not available")
        try {
            val hc = HealthConnectClient.getOrCreate(ctx)
            val granted = hc.permissionController.getGrantedPermissions()
            // Also true when nothing is granted; either way there is no record type to read.
            if (granted.all { it == HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND })
                return@withContext save(ctx, "No permissions — tap Connect again")

            val tz = ZoneId.systemDefault()
            val today = LocalDate.now(tz)
            // Window: from the day of the last successful sync + 1 day (30 days for the first one),
            // clamped to 6..30 days.
            val last = Prefs.lastSync(ctx)
            // Example: a last sync 2 days ago gives 2 + 1 = 3, raised to 6; one 45 days ago gives
            // 46, capped at 30. No stored sync (0 or less) reads the full 30 days.
            val spanDays: Long = if (last <= 0) 30L else {
                val fromDay = java.time.Instant.ofEpochMilli(last).atZone(tz).toLocalDate()
                (java.time.temporal.ChronoUnit.DAYS.between(fromDay, today) + 1).coerceIn(6L, 30L)
            }
            // The window spans spanDays + 1 calendar days, today included; spanDays = 6 covers 7
            // days.
            val startDay = today.minusDays(spanDays)

            // The zone id lets the server read the local dates and day buckets in the same zone.
            val payload = JSONObject().put("source", "android").put("app", "1.0.6").put("tz", tz.id)

            // ── daily aggregates ───────────────────────────────────────
            val requested = mutableSetOf<AggregateMetric<*>>()
            if (StepsRecord::class.readPermission() in granted) requested += StepsRecord.COUNT_TOTAL
            if (DistanceRecord::class.readPermission() in granted) requested += DistanceRecord.DISTANCE_TOTAL
            if (ActiveCaloriesBurnedRecord::class.readPermission() in granted) requested += ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL
            if (TotalCaloriesBurnedRecord::class.readPermission() in granted) requested += TotalCaloriesBurnedRecord.ENERGY_TOTAL
            // Resting HR: average bpm over the day.
            if (RestingHeartRateRecord::class.readPermission() in granted) requested += RestingHeartRateRecord.BPM_AVG

            // Per-day entries keyed by ISO date (sorted), filled from the aggregates and from sleep.
            val days = sortedMapOf<String, JSONObject>()

            // ── today's steps / sleep for the widget ──
            // -1 = unknown today (no access / no data).
            var stepsToday = -1L
            var sleepToday = -1L

            if (requested.isNotEmpty()) {
                // The range is given as local date-times, so each one-day Period bucket is one
                // local calendar day, matching the ISO date keys.
                val resp = hc.aggregateGroupByPeriod(
                    AggregateGroupByPeriodRequest(
                        requested,
                        TimeRangeFilter.between(startDay.atStartOfDay(), today.plusDays(1).atStartOfDay()),
                        Period.ofDays(1),
                    )
                )
                for (b in resp) {
                    val r = b.result
                    val o = JSONObject()
                    r[StepsRecord.COUNT_TOTAL]?.let {
                        o.put("steps", it)
                        // local day of the bucket; today's value goes to the widget
                        if (b.startTime.toLocalDate() == today) stepsToday = it
                    }
                    r[DistanceRecord.DISTANCE_TOTAL]?.let { o.put("distance_m", it.inMeters.roundToInt()) }
                    r[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let { o.put("active_kcal", it.inKilocalories.roundToInt()) }
                    r[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.let { o.put("total_kcal", it.inKilocalories.roundToInt()) }
                    // Resting HR: daily average bpm (optional — Health Connect may be empty).
                    r[RestingHeartRateRecord.BPM_AVG]?.let { o.put("resting_hr", it) }
                    if (o.length() > 0) {
                        val date = b.startTime.toLocalDate()   // local day
                        // Merges into the shared per-day object so the sleep pass can add to the
                        // same date; days with no metric get no entry.
                        day(days, date).let { d -> o.keys().forEach { k -> d.put(k, o[k]) } }
                    }
                }
            }

            val startInstant = startDay.atStartOfDay(tz).toInstant()

            // ── sleep: nightly total in minutes ────────────────────────
            // Raw session records; overlapping segments are merged and the whole night is
            // credited to the wake-up day (endTime). Stages AWAKE (1) / OUT OF BED (3) / AWAKE IN BED (7)
            // are not sleep: if a session has other stages, only those count;
            // if there are none, the whole session counts.
            if (SleepSessionRecord::class.readPermission() in granted) {
                val awakeStages = setOf(
                    SleepSessionRecord.STAGE_TYPE_AWAKE,
                    SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
                    SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED,
                )
                val byNight = mutableMapOf<LocalDate, MutableList<Pair<java.time.Instant, java.time.Instant>>>()
                // Reads from one day before the window so a night that began before startDay still
                // counts; sessions are then kept or dropped by their wake-up day below.
                val lookFrom = startInstant.minus(1, java.time.temporal.ChronoUnit.DAYS) // episode may start on the previous day
                for (s in readAll(hc, SleepSessionRecord::class, TimeRangeFilter.after(lookFrom))) {
                    val waking = s.endTime.atZone(tz).toLocalDate()
                    // Only nights that end between startDay and today inclusive are kept, so the
                    // extra look-back day never adds a night of its own.
                    if (waking.isBefore(startDay) || waking.isAfter(today)) continue
                    val segs = byNight.getOrPut(waking) { mutableListOf() }
                    val asleep = s.stages.filter { it.stage !in awakeStages }
                    if (asleep.isNotEmpty()) asleep.forEach { segs += it.startTime to it.endTime }
                    else segs += s.startTime to s.endTime
                }
                for ((night, segs) in byNight) {
                    // Merges the sorted segments into runs; a segment starting after the current
                    // run's end closes it, and one starting exactly at the end joins it. For
                    // example, 23:00–02:00 and 01:30–07:00 form one run of 480 minutes, not 630.
                    var total = 0L; var cs = java.time.Instant.EPOCH; var ce = java.time.Instant.EPOCH; var open = false
                    for ((s, e) in segs.sortedBy { it.first }) {
                        when {
                            !open -> { cs = s; ce = e; open = true }
                            s.isAfter(ce) -> { total += java.time.temporal.ChronoUnit.MINUTES.between(cs, ce); cs = s; ce = e }
                            e.isAfter(ce) -> ce = e
                        }
                    }
                    if (open) total += java.time.temporal.ChronoUnit.MINUTES.between(cs, ce)
                    // dead zone: <20 min / >16h — not a night
                    if (total in 20..960) day(days, night).put("sleep_min", total.coerceAtMost(1440L))
                }
                // the wake-up day = today's night; -1 = none yet (awake / no session)
                sleepToday = days[today.toString()]?.optLong("sleep_min", -1) ?: -1
            }

            // The map is sorted by ISO date strings, which sort in date order, so days are sent
            // oldest first.
            payload.put("days", JSONArray(days.values))

            // ── weight (scale) ─────────────────────────────────────────
            // '% fat' — from the nearest-in-time BodyFatRecord, only if it is less than 10 min away.
            var weightSent = -1     // weights in the payload: -1 = no access, 0 = none, N = sent to the API
            if (WeightRecord::class.readPermission() in granted) {
                val fats = if (BodyFatRecord::class.readPermission() in granted)
                    readAll(hc, BodyFatRecord::class, TimeRangeFilter.after(startInstant)) else emptyList()
                val arr = JSONArray()
                for (w in readAll(hc, WeightRecord::class, TimeRangeFilter.after(startInstant))) {
                    val o = JSONObject()
                        .put("time", w.time.epochSecond)
                        .put("kg", Math.round(w.weight.inKilograms * 100) / 100.0)
                    // Nearest body-fat record by time; it is used only when it is under 600 s (10
                    // min) away, strictly.
                    val fat = fats.minByOrNull { kotlin.math.abs(it.time.epochSecond - w.time.epochSecond) }
                    if (fat != null && kotlin.math.abs(fat.time.epochSecond - w.time.epochSecond) < 600)
                        // Rounds to one decimal: 21.47 % is sent as 21.5.
                        o.put("fat_pct", Math.round(fat.percentage.value * 10) / 10.0)
                    arr.put(o)
                }
                payload.put("weights", arr)
                // An empty list sets 0, which the status line reports as "no scale weigh-ins".
                weightSent = arr.length()
            }

            // ── workouts ────────────────────────────────────────────────
            // Sessions of at least 3 minutes; with active-calories access, "kcal" is an
            // active-calories aggregate over the session's time range.
            if (ExerciseSessionRecord::class.readPermission() in granted) {
                val withKcal = granted.contains(ActiveCaloriesBurnedRecord::class.readPermission())
                val workouts = JSONArray()
                for (e in readAll(hc, ExerciseSessionRecord::class, TimeRangeFilter.after(startInstant))) {
                    // MINUTES.between truncates, so a 2 min 59 s session counts as 2 and is
                    // skipped.
                    val minutes = java.time.temporal.ChronoUnit.MINUTES.between(e.startTime, e.endTime)
                    if (minutes < 3) continue // short segments
                    val w = JSONObject()
                        .put("id", e.metadata.id)
                        .put("type", typeOf(e.exerciseType))
                        .put("hc_type", e.exerciseType)
                        .put("start", e.startTime.epochSecond)
                        .put("end", e.endTime.epochSecond)
                        .put("minutes", minutes)
                        .put("title", e.title ?: "")
                        .put("app", e.metadata.dataOrigin.packageName)

                    if (withKcal) {
                        // A failed calorie aggregate only leaves "kcal" out of this workout; the
                        // workout is still sent. A cancellation still ends the sync.
                        try {
                            hc.aggregate(
                                AggregateRequest(
                                    setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                                    TimeRangeFilter.between(e.startTime, e.endTime)
                                )
                            )[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let {
                                w.put("kcal", it.inKilocalories.roundToInt())
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (ignored: Exception) {
                            // no calories — never fail the whole sync over here
                        }
                    }

                    workouts.put(w)
                }
                payload.put("workouts", workouts)
            }

            // The reply body is parsed and the widgets updated whatever the status code; a body
            // that is not JSON becomes an empty object.
            val (code, raw) = post(url, payload.toString())
            // the backend may return widget data and a list of saved items
            val r = try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
            r.optJSONObject("widget")?.let { Widgets.setData(ctx, it) }
            // local widgets: today's steps / sleep from the data already read
            Widgets.setLocal(ctx, today.toString(), stepsToday, sleepToday)
            val savedJson = r.optJSONArray("saved")
            val savedList = if (savedJson != null)
                (0 until savedJson.length()).map { savedJson.optString(it) } else emptyList()
            // Any saved item whose text contains "weigh" is shown in the status line.
            val weightHits = savedList.filter { it.contains("weigh") }

            // weight status: no access, nothing to send, or what the backend saved
            val weightNote = when {
                weightSent < 0 -> " · weight not allowed in Health Connect"
                weightSent == 0 -> " · no scale weigh-ins in Health Connect"
                weightHits.isNotEmpty() -> " · " + weightHits.joinToString(", ")
                else -> ""
            }

            val msg = when (code) {
                in 200..299 -> {
                    // The catch-up note appears only when the window is longer than 7 days, so
                    // after a normal sync it does not show.
                    val catchUp = if (spanDays > 7) " · caught up " + spanDays + " days" else ""
                    val stepsPart = if (stepsToday >= 0)
                        " · " + "%,d".format(stepsToday).replace(',', ' ') + " steps today" else ""
                    "Synced" + catchUp + stepsPart + weightNote
                }
                429 -> "Synced (just now)"
                // A 403 marks the account as disconnected; the URL stays, so the next sync still
                // posts to it.
                403 -> { Prefs.setConnected(ctx, false); "Sync link no longer valid — connect again in Account" }
                else -> "Sync failed ($code)"
            }
            // lastSync moves only on a 2xx, so after a 429, 403 or failure the next sync reads the
            // same window again.
            if (code in 200..299) Prefs.setLastSync(ctx, System.currentTimeMillis())

            save(ctx, msg)
        } catch (e: SecurityException) {
            // Thrown when Health Connect refuses a read, e.g. a permission revoked after the
            // granted set was read.
            save(ctx, "Health Connect said no — check permissions")
        } catch (e: Exception) {
            save(ctx, "Sync error: ${e.javaClass.simpleName}")
        }
    }

    private fun save(ctx: Context, s: String): String { Prefs.setLastResult(ctx, s); return s }

    private fun post(url: String, json: String): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.requestMethod = "POST"
            // 15 s to connect and 20 s per read; a timeout surfaces as the generic sync error.
            c.connectTimeout = 15000
            c.readTimeout = 20000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.setRequestProperty("User-Agent", "TordaTixApp/1.0.6")
            c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // 3xx counts as success here; for 4xx/5xx the error stream may be null, which gives an
            // empty body.
            val body = (if (code < 400) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            code to body
        } finally { c.disconnect() }
    }

    // Health Connect exercise type code → coarse workout category.
    private fun typeOf(t: Int) = with(ExerciseSessionRecord) {
        when (t) {
            EXERCISE_TYPE_RUNNING, EXERCISE_TYPE_RUNNING_TREADMILL -> "run"
            EXERCISE_TYPE_BIKING, EXERCISE_TYPE_BIKING_STATIONARY -> "cycle"
            EXERCISE_TYPE_HIKING, EXERCISE_TYPE_WALKING -> "walk"
            EXERCISE_TYPE_CALISTHENICS, EXERCISE_TYPE_STRENGTH_TRAINING, EXERCISE_TYPE_WEIGHTLIFTING -> "gym"
            EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "hiit"
            EXERCISE_TYPE_PILATES, EXERCISE_TYPE_STRETCHING, EXERCISE_TYPE_YOGA -> "yoga"
            EXERCISE_TYPE_ELLIPTICAL, EXERCISE_TYPE_ROWING_MACHINE, EXERCISE_TYPE_STAIR_CLIMBING_MACHINE,
            EXERCISE_TYPE_SWIMMING_OPEN_WATER, EXERCISE_TYPE_SWIMMING_POOL -> "cardio"
            EXERCISE_TYPE_BADMINTON, EXERCISE_TYPE_BASKETBALL, EXERCISE_TYPE_ICE_HOCKEY, EXERCISE_TYPE_SOCCER,
            EXERCISE_TYPE_TENNIS, EXERCISE_TYPE_VOLLEYBALL -> "sport"
            else -> "other"
        }
    }

    /**
     * Creates the day entry with its "date" key on first use; later calls return the same object.
     */
    private fun day(days: MutableMap<String, JSONObject>, d: LocalDate) =
        days.getOrPut(d.toString()) { JSONObject().put("date", d.toString()) }

    private suspend fun <T : Record> readAll(hc: HealthConnectClient, type: KClass<T>, range: TimeRangeFilter): List<T> {
        val out = mutableListOf<T>()
        var token: String? = null
        var pages = 0
        do {
            val page = hc.readRecords(ReadRecordsRequest(type, range, pageToken = token))
            out += page.records
            token = page.pageToken
        } while (token != null && ++pages < 10)   // safeguard: no more than 10 pages of one type
        return out
    }
}
