package org.tordatix.app

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.tordatix.stubs.ShadowHealthConnectManager
import org.tordatix.stubs.SyncServer

/**
 * Starts the app under Robolectric, connected to the stand-ins of stubs/ (Health Connect and the
 * sync endpoint on localhost), and prints what it shows. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() = SyncServer().use { server ->
        val ctx = RuntimeEnvironment.getApplication()
        ShadowHealthConnectManager.publish()
        ShadowHealthConnectManager.grant(ctx, HealthSync.PERMISSIONS)
        Prefs.setSyncUrl(ctx, server.url)
        Prefs.setConnected(ctx, true)
        val web = webOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        println("WebView loaded: " + shadowOf(web).lastLoadedUrl)
        val until = System.currentTimeMillis() + 20_000
        while (Prefs.lastResult(ctx).isEmpty() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        println("SDApp.healthStatus(): " + bridgeOf(web).healthStatus())
    }
}
