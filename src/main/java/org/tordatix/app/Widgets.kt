/*
 * Stores widget inputs in SharedPreferences of its own and renders them as RemoteViews per layout.
 * setData, setFastStart and setLocal each write their values and then call update, which rebuilds
 * the views for every placed instance of the listed providers; WidgetProvider.onUpdate calls the
 * same views method. views prefers today's locally read steps and sleep over the payload, picks a
 * branch by layout id, and draws progress rings and the weight line into bitmaps.
 */
package org.tordatix.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

/**
 * The eight home-screen widgets. What the page sends (Bridge.widgets, or the sync reply's "widget"
 * object), today's steps and sleep read by the sync, and the fast's start are stored here, and each
 * change redraws every placed widget. The payload's keys are listed in the README.
 */
object Widgets {

    private fun sp(ctx: Context) = ctx.getSharedPreferences("widgets", Context.MODE_PRIVATE)

    fun setData(ctx: Context, json: JSONObject) {
        // The write time is what the health widget prints as "Updated HH:mm".
        sp(ctx).edit().putString("data", json.toString()).putLong("updated", System.currentTimeMillis()).apply()
        update(ctx)
    }

    fun setFastStart(ctx: Context, startMs: Long) {
        // A value of 0 or below means no fast is running.
        sp(ctx).edit().putLong("fastStart", startMs).apply()
        update(ctx)
    }

    /** Steps and sleep minutes read on isoDate; -1 is unknown. They count on that day only. */
    fun setLocal(ctx: Context, isoDate: String, stepsToday: Long, sleepToday: Long) {
        sp(ctx).edit().putString("localDate", isoDate).putLong("localSteps", stepsToday)
            .putLong("localSleep", sleepToday).apply()
        update(ctx)
    }

    /**
     * A provider missing from this list would refresh only on the system's own periodic update.
     */
    private val providers = listOf(FastWidget(), FringWidget(), HealthWidget(), KcalWidget(),
        SleepWidget(), StepsWidget(), StreakWidget(), WeightWidget())

    private fun update(ctx: Context) {
        val mgr = AppWidgetManager.getInstance(ctx)
        for (p in providers) {
            // This is empty when none of that provider is placed, so no views are built for it.
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, p.javaClass))
            if (ids.isNotEmpty()) mgr.updateAppWidget(ids, views(ctx, p.layout))
        }
    }

    fun views(ctx: Context, layout: Int): RemoteViews {
        val v = RemoteViews(ctx.packageName, layout)
        val p = sp(ctx)
        // Missing or unparseable data becomes an empty object, so every field takes its default.
        val d = try { JSONObject(p.getString("data", null) ?: "{}") } catch (_: Exception) { JSONObject() }
        // localDate is compared with today's ISO date, so local values from an earlier day are
        // ignored and the payload's figures show instead.
        val today = p.getString("localDate", null) == LocalDate.now().toString()
        // With localDate today and localSteps 1234, steps is 1234; otherwise it is the payload's
        // "steps", or -1 for unknown.
        val steps = p.getLong("localSteps", -1).takeIf { today && it >= 0 } ?: d.optLong("steps", -1)
        val sleep = p.getLong("localSleep", -1).takeIf { today && it >= 0 } ?: d.optLong("sleepMin", -1)
        val stepsGoal = d.optLong("stepsGoal", 10_000)
        val sleepGoal = d.optLong("sleepGoal", 480)
        val kcal = d.optLong("kcal", -1)
        val kcalGoal = d.optLong("kcalGoal", 2_000)
        val weights = d.optJSONArray("weights") ?: JSONArray()
        // Non-numeric entries become NaN and are dropped.
        val kgs = (0 until weights.length()).map { weights.optDouble(it) }.filter { !it.isNaN() }
        // An explicit "weight" wins, then the last listed weight, then NaN, which shows as a dash.
        val kg = d.optDouble("weight", kgs.lastOrNull() ?: Double.NaN)
        val root = when (layout) {
            R.layout.widget_fast, R.layout.widget_fring -> {
                // Both fast layouts share one renderer; only widget_fring gets the ring.
                fast(ctx, v, p.getLong("fastStart", 0), layout == R.layout.widget_fring)
                R.id.fRoot
            }
            R.layout.widget_health -> {
                v.setTextViewText(R.id.hSteps, if (steps >= 0) number(steps) + " steps" else "— steps")
                v.setTextViewText(R.id.hSleep, if (sleep >= 0) duration(sleep) + " sleep" else "— sleep")
                v.setTextViewText(R.id.hKcal, if (kcal >= 0) number(kcal) else "—")
                // Locale.US fixes the decimal point, so 72.46 shows as "72.5".
                v.setTextViewText(R.id.hWeight, if (kg.isNaN()) "—" else "%.1f".format(Locale.US, kg))
                val upd = p.getLong("updated", 0)
                v.setTextViewText(R.id.hUpd, if (upd > 0)
                    "Updated " + SimpleDateFormat("HH:mm", Locale.US).format(Date(upd)) else "")
                R.id.hRoot
            }
            R.layout.widget_kcal -> {
                v.setTextViewText(R.id.kVal, if (kcal >= 0) number(kcal) else "—")
                v.setTextViewText(R.id.kSub, "of " + number(kcalGoal) + " kcal")
                // Unknown kcal (-1) gives a negative fraction that ring clamps to empty; 2500 of
                // 2000 gives 1.25, which is drawn as a full ring.
                v.setImageViewBitmap(R.id.kRing, ring(ctx, kcal.toFloat() / kcalGoal))
                R.id.kRoot
            }
            R.layout.widget_steps -> {
                v.setTextViewText(R.id.sVal, if (steps >= 0) number(steps) else "—")
                v.setTextViewText(R.id.sSub, "of " + number(stepsGoal))
                v.setImageViewBitmap(R.id.sRing, ring(ctx, steps.toFloat() / stepsGoal))
                R.id.sRoot
            }
            R.layout.widget_sleep -> {
                // The sleep layout reuses the sVal, sSub and sRing ids of the steps layout.
                v.setTextViewText(R.id.sVal, if (sleep >= 0) duration(sleep) else "—")
                v.setTextViewText(R.id.sSub, "of " + duration(sleepGoal))
                v.setImageViewBitmap(R.id.sRing, ring(ctx, sleep.toFloat() / sleepGoal))
                R.id.sRoot
            }
            R.layout.widget_streak -> {
                v.setTextViewText(R.id.tVal, d.optInt("streak", 0).toString())
                v.setTextViewText(R.id.tSub, "days in a row")
                R.id.tRoot
            }
            else -> {
                v.setTextViewText(R.id.wVal, if (kg.isNaN()) "—" else "%.1f kg".format(Locale.US, kg))
                // Shows the change from the first weight to the last: 70.0 then 72.5 gives "+2.5
                // kg".
                v.setTextViewText(R.id.wSub, if (kgs.size < 2) "" else
                    "%+.1f kg".format(Locale.US, kgs.last() - kgs.first()))
                v.setImageViewBitmap(R.id.wGraph, spark(ctx, kgs))
                R.id.wRoot
            }
        }
        // The root view chosen above makes the whole widget open MainActivity.
        v.setOnClickPendingIntent(root, PendingIntent.getActivity(ctx, 0,
            Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
        return v
    }

    /** The timer counts from the fast's start; fIdle shows when no fast runs. */
    private fun fast(ctx: Context, v: RemoteViews, start: Long, withRing: Boolean) {
        val running = start > 0
        v.setViewVisibility(R.id.fTimer, if (running) View.VISIBLE else View.GONE)
        v.setViewVisibility(R.id.fIdle, if (running) View.GONE else View.VISIBLE)
        var progress = 0f
        if (running) {
            val elapsed = System.currentTimeMillis() - start
            // The chronometer counts from an elapsedRealtime base, so the wall-clock elapsed time
            // is subtracted from the current elapsedRealtime.
            v.setChronometer(R.id.fTimer, SystemClock.elapsedRealtime() - elapsed, null, true)
            val hours = elapsed / 3_600_000.0
            val ms = try { JSONArray(Prefs.milestones(ctx)) } catch (_: Exception) { JSONArray() }
            // Finds the nearest milestone still ahead: at 12 h elapsed with [16, 24], next is 16,
            // the subtitle reads "next: 16 h" and progress is 0.75; past every milestone the ring
            // shows full.
            val next = (0 until ms.length()).map { ms.optDouble(it) }.filter { it > hours }.minOrNull()
            v.setTextViewText(R.id.fSub, if (next == null) "" else "next: ${Notifier.hoursLabel(next)} h")
            progress = if (next == null) 1f else (hours / next).toFloat()
        } else v.setTextViewText(R.id.fSub, "")
        // The ring layout's image also uses the sRing id.
        if (withRing) v.setImageViewBitmap(R.id.sRing, ring(ctx, progress))
    }

    /**
     * 1234 becomes "1 234".
     */
    private fun number(n: Long) = "%,d".format(n).replace(',', ' ')
    /**
     * 450 minutes becomes "7h 30m".
     */
    private fun duration(min: Long) = "${min / 60}h ${min % 60}m"

    /**
     * Shared by ring and spark; spark narrows the stroke to 4.
     */
    private fun paint(ctx: Context) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 10f
        strokeCap = Paint.Cap.ROUND
        color = ctx.getColor(R.color.green)
    }

    /** A ring filled clockwise from the top by progress (0 to 1). */
    private fun ring(ctx: Context, progress: Float): Bitmap {
        val b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // The 8 px inset keeps the 10 px stroke inside the 120 px bitmap.
        val box = RectF(8f, 8f, 112f, 112f)
        val p = paint(ctx)
        val full = p.color
        p.color = 0x33FFFFFF
        // A faint full circle is drawn first as the track, then the coloured arc over it; a
        // progress of 0.25 sweeps 90 degrees.
        c.drawArc(box, 0f, 360f, false, p)
        p.color = full
        c.drawArc(box, -90f, 360f * progress.coerceIn(0f, 1f), false, p)
        return b
    }

    /** A line through the recent weights, the lightest at the bottom. */
    private fun spark(ctx: Context, kgs: List<Double>): Bitmap {
        val b = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)
        // Fewer than two weights leave the bitmap blank.
        if (kgs.size < 2) return b
        val lo = kgs.min()
        // Equal weights give a span of 0; using 1 avoids dividing by zero and puts every point on
        // the bottom line.
        val span = (kgs.max() - lo).takeIf { it > 0 } ?: 1.0
        val path = Path()
        kgs.forEachIndexed { i, kg ->
            val x = 6f + 188f * i / (kgs.size - 1)
            // y runs from 54 for the lightest weight to 6 for the heaviest: with 70.0 and 72.5,
            // the 72.5 point lands at 6.
            val y = (54 - 48 * (kg - lo) / span).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        Canvas(b).drawPath(path, paint(ctx).apply { strokeWidth = 4f })
        return b
    }
}

/** Draws its layout from what Widgets stored, when placed and on the system's periodic update. */
open class WidgetProvider(val layout: Int) : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) =
        mgr.updateAppWidget(ids, Widgets.views(ctx, layout))
}

/**
 * Each subclass binds one layout and must also appear in Widgets.providers to refresh on data
 * changes.
 */
class FastWidget : WidgetProvider(R.layout.widget_fast)
class FringWidget : WidgetProvider(R.layout.widget_fring)
class HealthWidget : WidgetProvider(R.layout.widget_health)
class KcalWidget : WidgetProvider(R.layout.widget_kcal)
class SleepWidget : WidgetProvider(R.layout.widget_sleep)
class StepsWidget : WidgetProvider(R.layout.widget_steps)
class StreakWidget : WidgetProvider(R.layout.widget_streak)
class WeightWidget : WidgetProvider(R.layout.widget_weight)
