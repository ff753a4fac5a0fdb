/*
 * Checks reminder and fasting alarms end to end under Robolectric. Each test drives the page
 * bridge of a freshly set-up MainActivity, then reads what it scheduled or posted from the shadow
 * AlarmManager and NotificationManager. Robolectric does not fire alarms by itself, so the
 * receiver test hands the alarm's saved intent to ReminderReceiver directly.
 */
package org.tordatix.app

import android.app.AlarmManager
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class NotifierTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    /**
     * Each test gets a new activity and bridge, and the shadow alarm list starts empty for each,
     * so single() expects exactly one alarm from that test's own call.
     */
    private val bridge = bridgeOf(webOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()))

    @Test
    fun reminderIsSetAtTheNextTimeAndBlankCancelsIt() {
        bridge.setEveningReminder("21:15")
        val alarm = alarms.scheduledAlarms.single()
        val now = ZonedDateTime.now()
        // The expected trigger is today at 21:15:00.000, or the same time tomorrow if that moment
        // has passed. Run at 22:00, for example, it moves to the next day.
        var next = now.withHour(21).withMinute(15).withSecond(0).withNano(0)
        if (!next.isAfter(now)) next = next.plusDays(1)
        assertEquals(next.toInstant().toEpochMilli(), alarm.triggerAtTime)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        // A blank time must remove the alarm, not leave an empty entry in the shadow list.
        bridge.setEveningReminder("")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun receiverPostsTheNotificationThatOpensTheApp() {
        bridge.setWeighReminder("07:00")
        val intent = shadowOf(alarms.scheduledAlarms.single().operation).savedIntent
        ReminderReceiver().onReceive(ctx, intent)
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Time to weigh in", n.extras.getString("android.title"))
        assertEquals(R.drawable.ic_notify, n.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun milestonesAheadAreSetOnlyWhileAlertsAreOn() {
        val start = System.currentTimeMillis() - 3_600_000
        // The fast started one hour ago with milestones at 0.5, 12 and 16.5 hours. The 0.5 h mark
        // is already past, so only two alarms are expected: start + 12 h and start + 16.5 h,
        // written as 33 half-hours.
        bridge.fastState(start.toString(), "[0.5, 12, 16.5]")
        assertEquals(listOf(start + 12 * 3_600_000, start + 33 * 1_800_000),
            alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
        bridge.setFastAlerts(false)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        bridge.setFastAlerts(true)
        // A start of "0" counts as no fast running, so even with alerts back on nothing is
        // scheduled.
        bridge.fastState("0", "[12]")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
