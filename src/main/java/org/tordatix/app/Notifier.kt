/*
 * Schedules local notifications through AlarmManager and posts them from ReminderReceiver. Each
 * alarm holds a broadcast PendingIntent whose request code doubles as the notification id, with
 * title and text extras that are copied into the notification. Milestone alarms take consecutive
 * codes from MILESTONE upward, which lets setFast find and cancel the previous set by probing
 * codes until one is missing.
 */
package org.tordatix.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import java.time.ZonedDateTime

/**
 * Local notifications: three daily reminders at the "HH:mm" times stored in Prefs (a blank time
 * turns one off), and an alert at each fasting milestone still ahead, a milestone being a number of
 * hours after the fast's start. AlarmManager fires ReminderReceiver, which posts the notification.
 */
object Notifier {
    const val CHANNEL = "reminders"
    /**
     * Request codes, and so notification ids: a repeating reminder replaces its own earlier
     * notification.
     */
    private const val WEIGH = 1
    private const val EVENING = 2
    private const val NUDGE = 3
    private const val MILESTONE = 100

    /**
     * Calling again replaces the earlier alarm, because the PendingIntent matches by code and
     * FLAG_UPDATE_CURRENT reuses it.
     */
    fun scheduleWeigh(ctx: Context) = daily(ctx, WEIGH, Prefs.weighTime(ctx),
        "Time to weigh in", "Step on the scale to keep your trend up to date.")
    fun scheduleEvening(ctx: Context) = daily(ctx, EVENING, Prefs.eveningTime(ctx),
        "Evening check-in", "Log today's meals before the day ends.")
    fun scheduleNudge(ctx: Context) = daily(ctx, NUDGE, Prefs.nudgeTime(ctx),
        "Time to start your fast", "Your eating window is closing.")

    /** Cancels the milestone alarms set before, then sets those still ahead while alerts are on. */
    fun setFast(ctx: Context, startMs: Long, milestones: JSONArray) {
        val am = ctx.getSystemService(AlarmManager::class.java)!!
        var i = 0
        while (true) {
            // Extras play no part in PendingIntent matching, so a null title and text still find
            // the old one; the loop stops at the first free code.
            val old = pending(ctx, MILESTONE + i++, null, null, PendingIntent.FLAG_NO_CREATE) ?: break
            am.cancel(old); old.cancel()
        }
        // Ending a fast (startMs 0) or turning alerts off therefore only clears the old alarms.
        if (startMs <= 0 || !Prefs.fastAlerts(ctx)) return
        val now = System.currentTimeMillis()
        var n = 0
        for (k in 0 until milestones.length()) {
            val hours = milestones.optDouble(k)
            // A 16.5 h milestone lands 59,400,000 ms after startMs.
            val at = startMs + (hours * 3_600_000).toLong()
            // Past milestones use up no code, which keeps the codes gap-free for the next cancel
            // loop.
            if (hours.isNaN() || at <= now) continue
            am.set(AlarmManager.RTC_WAKEUP, at, pending(ctx, MILESTONE + n++, "Fasting milestone",
                "${hoursLabel(hours)} hours of fasting reached.", PendingIntent.FLAG_UPDATE_CURRENT)!!)
        }
    }

    /**
     * 16.0 gives "16", and 16.5 gives "16.5".
     */
    fun hoursLabel(h: Double) = if (h % 1.0 == 0.0) h.toLong().toString() else h.toString()

    private fun daily(ctx: Context, code: Int, hhmm: String, title: String, text: String) {
        val am = ctx.getSystemService(AlarmManager::class.java)!!
        // "07:30" gives [7, 30]; a blank time gives [null], which turns the reminder off below.
        val parts = hhmm.split(":").map { it.trim().toIntOrNull() }
        val h = parts.getOrNull(0)
        val m = parts.getOrNull(1)
        if (h == null || m == null || h !in 0..23 || m !in 0..59) {
            pending(ctx, code, null, null, PendingIntent.FLAG_NO_CREATE)?.let { am.cancel(it); it.cancel() }
            return
        }
        val now = ZonedDateTime.now()
        var at = now.withHour(h).withMinute(m).withSecond(0).withNano(0)
        // At 08:00, a time of "07:30" first fires tomorrow at 07:30.
        if (!at.isAfter(now)) at = at.plusDays(1)
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, at.toInstant().toEpochMilli(), AlarmManager.INTERVAL_DAY,
            pending(ctx, code, title, text, PendingIntent.FLAG_UPDATE_CURRENT)!!)
    }

    /**
     * FLAG_IMMUTABLE is added to whatever flags the caller passes.
     */
    private fun pending(ctx: Context, code: Int, title: String?, text: String?, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(ctx, code, Intent(ctx, ReminderReceiver::class.java)
            .putExtra("id", code).putExtra("title", title).putExtra("text", text),
            flags or PendingIntent.FLAG_IMMUTABLE)
}

/** Posts the notification an alarm of Notifier carries; a tap opens the app. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // Re-creating an existing channel keeps the user's settings for it.
        nm.createNotificationChannel(
            NotificationChannel(Notifier.CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        nm.notify(intent.getIntExtra("id", 0), Notification.Builder(ctx, Notifier.CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("text"))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build())
    }
}
