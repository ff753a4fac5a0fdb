/*
 * Robolectric tests of Health Connect syncing through MainActivity's bridge, the activity's own
 * start-up sync, and SyncWorker. A local SyncServer records each posted body and can answer with a
 * chosen status, while ShadowHealthConnectManager holds the records and grants the code reads.
 * Tests set Prefs and grants directly, then check Prefs, WorkManager state, widget views and the
 * JavaScript sent to the page.
 */
package org.tordatix.app

import android.Manifest
import android.content.pm.PackageManager
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowServiceManager
import org.tordatix.stubs.ShadowHealthConnectManager
import org.tordatix.stubs.SyncServer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class HealthSyncTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = SyncServer()
    private val origin = Metadata.Builder().setDataOrigin(DataOrigin.Builder().setPackageName("fit.app").build())

    @Before fun setUp() {
        ShadowHealthConnectManager.publish()
        // A test WorkManager lets workState read the unique work synchronously.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() = server.close()

    /**
     * single() fails unless exactly one work item exists under SyncWorker's name.
     */
    private fun workState() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("health-sync").get().single().state

    /** Runs the main looper until the page gets a sync event, and returns the event. */
    private fun syncEvent(web: WebView): String {
        // The sync finishes asynchronously, so the loop idles the main looper and sleeps in real
        // time for up to 20 s, until a script mentioning the "sync" type is evaluated.
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(web).lastEvaluatedJavascript ?: ""
            if ("\"sync\"" in js) return js
            Thread.sleep(20)
        }
        throw AssertionError("no sync event")
    }

    @Test
    fun connectThenGrantSchedulesTheWorkerAndSyncs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = webOf(activity)
        bridgeOf(web).connect("https://webapp.example/api/sync?k=1")
        // The URL given to connect is saved as is; it is then pointed at the local server before
        // permissions are answered, so the sync posts there.
        assertEquals("https://webapp.example/api/sync?k=1", Prefs.syncUrl(ctx))
        Prefs.setSyncUrl(ctx, server.url)
        val request = shadowOf(activity).lastRequestedPermission
        // Grants in the shadow first, so the activity finds every permission granted when the
        // result arrives.
        ShadowHealthConnectManager.grant(ctx, HealthSync.PERMISSIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The page is told that all 10 requested permissions were granted.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"type\":\"health\",\"granted\":10,\"total\":10"))
        assertTrue(Prefs.isConnected(ctx))
        // The grant also schedules the periodic worker.
        assertEquals(WorkInfo.State.ENQUEUED, workState())
        assertTrue(syncEvent(web).contains("Synced"))
        assertEquals(1, server.received.size)
    }

    @Test
    fun syncNowPostsRecordsAndFeedsTheWidgets() {
        val now = Instant.now()
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        // Two step records today, 1200 + 34, make the 1234 expected below; the 72,460 g weight
        // from an hour ago shows as "72.5 kg".
        ShadowHealthConnectManager.records += StepsRecord.Builder(origin.build(), today, today.plusSeconds(60), 1200).build()
        ShadowHealthConnectManager.records += StepsRecord.Builder(origin.build(), today.plusSeconds(120), today.plusSeconds(180), 34).build()
        ShadowHealthConnectManager.records += WeightRecord.Builder(origin.build(), now.minusSeconds(3600), Mass.fromGrams(72_460.0)).build()
        ShadowHealthConnectManager.grant(ctx, HealthSync.PERMISSIONS)
        Prefs.setConnected(ctx, true)
        Prefs.setSyncUrl(ctx, server.url)
        // A fresh lastSync keeps the activity's start-up from syncing, so the one POST checked
        // below is the one from syncNow.
        Prefs.setLastSync(ctx, System.currentTimeMillis())
        // Placing a weight widget gives Widgets.update an id to redraw.
        val widget = shadowOf(android.appwidget.AppWidgetManager.getInstance(ctx)).createWidget(WeightWidget::class.java, R.layout.widget_weight)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridgeOf(webOf(activity)).syncNow()
        val event = syncEvent(webOf(activity))
        // number() renders 1234 as "1 234".
        assertTrue(event, event.contains("Synced · 1 234 steps today · 1 weigh-in"))
        val day = server.received.single().getJSONArray("days").getJSONObject(0)
        assertEquals(1234, day.getInt("steps"))
        assertEquals("72.5 kg", shadowOf(android.appwidget.AppWidgetManager.getInstance(ctx))
            .getViewFor(widget).findViewById<TextView>(R.id.wVal)!!.text.toString())
    }

    @Test
    fun resumeSyncsOnlyWhenTheLastSyncIsOld() {
        Prefs.setConnected(ctx, true)
        Prefs.setSyncUrl(ctx, server.url)
        ShadowHealthConnectManager.grant(ctx, HealthSync.PERMISSIONS)
        // The first activity sees a sync one minute old and must not post; the second sees one six
        // minutes old and must.
        Prefs.setLastSync(ctx, System.currentTimeMillis() - 60_000)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Prefs.setLastSync(ctx, System.currentTimeMillis() - 6 * 60_000)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val until = System.currentTimeMillis() + 20_000
        while (server.received.isEmpty() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        // The extra wait lets an unexpected second POST arrive before the count is checked.
        Thread.sleep(300)
        assertEquals(1, server.received.size)
    }

    @Test
    fun workerRunsTheSync() {
        Prefs.setSyncUrl(ctx, server.url)
        ShadowHealthConnectManager.grant(ctx, HealthSync.PERMISSIONS)
        // doWork runs directly, without WorkManager; only the URL and grants are set, not the
        // connected flag.
        val result = runBlocking { TestListenableWorkerBuilder<SyncWorker>(ctx).build().doWork() }
        assertTrue(result is androidx.work.ListenableWorker.Result.Success)
        assertEquals(1, server.received.size)
        assertTrue(Prefs.lastResult(ctx).startsWith("Synced"))
    }

    @Test
    fun disconnectClearsAndCancelsAndSettingsOpen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Prefs.setConnected(ctx, true)
        Prefs.setSyncUrl(ctx, server.url)
        SyncWorker.schedule(ctx)
        val bridge = bridgeOf(webOf(activity))
        // Disconnecting clears the flag and the URL and cancels the unique work.
        bridge.disconnect()
        assertFalse(Prefs.isConnected(ctx))
        assertEquals("", Prefs.syncUrl(ctx))
        assertEquals(WorkInfo.State.CANCELLED, workState())
        bridge.openHealthSettings()
        // Idling runs anything the bridge posted to the main thread before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun syncErrorPaths() = runBlocking {
        // Each step removes the previous cause so that the next one is reached: no URL, then
        // service unavailable, then no permissions, then a 403 from the server.
        assertEquals("not connected", HealthSync.sync(ctx))
        Prefs.setSyncUrl(ctx, server.url)
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        assertEquals("Health Connect not available", HealthSync.sync(ctx))
        // The failure message is stored as the last result too.
        assertEquals("Health Connect not available", Prefs.lastResult(ctx))
        ShadowServiceManager.setServiceAvailability("healthconnect", true)
        assertEquals("No permissions — tap Connect again", HealthSync.sync(ctx))
        ShadowHealthConnectManager.grant(ctx, HealthSync.PERMISSIONS)
        Prefs.setConnected(ctx, true)
        server.status = 403
        assertEquals("Sync link no longer valid — connect again in Account", HealthSync.sync(ctx))
        // A 403 also drops the connection and resets lastSync to 0.
        assertFalse(Prefs.isConnected(ctx))
        assertEquals(0L, Prefs.lastSync(ctx))
    }
}
