/*
 * Robolectric tests of MainActivity's WebView wiring: the start page and bridge, which deep links
 * load, which links leave the app, the offline page and back handling, the file chooser with its
 * camera option and permission, page camera requests, and the bridge's status and settings JSON.
 * Most tests drive the WebView's clients through Robolectric shadows and read back the last loaded
 * URL or the next started activity.
 */
package org.tordatix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.tordatix.stubs.ShadowHealthConnectManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs the activity through create, start and resume; a null intent means a plain
     * launch.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * A minimal request; mainFrame false models a subresource such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsHomeWithTheBridge() {
        val web = webOf(start().get())
        // With no intent, the activity loads HOME.
        assertEquals(MainActivity.HOME, shadowOf(web).lastLoadedUrl)
        assertEquals("1.0.8", bridgeOf(web).version())
    }

    @Test
    fun deepLinksOpenOnlyTheAppHost() {
        val page = "https://webapp.example/app/log?d=1"
        // An app-host https page loads from either the URL extra or an ACTION_VIEW link.
        assertEquals(page, shadowOf(webOf(start(Intent().putExtra(MainActivity.EXTRA_URL, page)).get())).lastLoadedUrl)
        assertEquals(page, shadowOf(webOf(start(Intent(Intent.ACTION_VIEW, Uri.parse(page))).get())).lastLoadedUrl)
        // A host that merely begins with the app host's name is refused, and HOME loads instead.
        val other = start(Intent().putExtra(MainActivity.EXTRA_URL, "https://webapp.example.evil.test/x"))
        val web = webOf(other.get())
        assertEquals(MainActivity.HOME, shadowOf(web).lastLoadedUrl)
        // On a running activity, newIntent loads an app-host https link, while another host or
        // plain http leaves the current page in place.
        other.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page)))
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        other.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.test/")))
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        other.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://webapp.example/app/log")))
        assertEquals(page, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun appLinksStayInTheWebViewAndOthersGoOut() {
        val activity = start().get()
        val web = webOf(activity)
        val client = shadowOf(web).webViewClient
        // A subdomain of the app host stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://m.webapp.example/a")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Other hosts and non-web schemes such as tel open in an outside activity, with the URL as
        // data.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://shop.test/a")))
        assertEquals(Uri.parse("https://shop.test/a"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123")))
        assertEquals("tel", shadowOf(activity).nextStartedActivity.data!!.scheme)
        // Downloads are handed out as an ACTION_VIEW intent.
        shadowOf(web).downloadListener.onDownloadStart("https://webapp.example/r.pdf", "", "", "application/pdf", 1)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun offlinePageAndBack() {
        val activity = start().get()
        val web = webOf(activity)
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        }
        // A failed subresource leaves the page alone.
        shadowOf(web).webViewClient.onReceivedError(web, request("https://webapp.example/img.png", false), error)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        // A failed main-frame load shows the offline page and keeps the failed URL as its history
        // URL.
        shadowOf(web).webViewClient.onReceivedError(web, request("https://webapp.example/app"), error)
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("No connection"))
        assertEquals("https://webapp.example/app", page.historyUrl)
        // Back goes back in the WebView while it can, and finishes the activity otherwise.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * An image picker in MODE_OPEN without capture, whose intent the chooser wraps.
     */
    private val params = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun fileChooserOffersTheCameraAndHandsBackThePick() {
        // CAMERA is granted beforehand, so the chooser opens at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = start().get()
        val web = webOf(activity)
        val got = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { got += it }
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, callback, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo goes to a content URI under the app's files authority, in a camera folder.
        assertEquals("org.tordatix.app.files", photo.authority)
        assertTrue(photo.path!!.contains("/camera/photo_"))
        // With RESULT_OK and no data intent, the callback gets the prepared photo URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), got.single()!!.toList())

        shadowOf(web).webChromeClient.onShowFileChooser(web, callback, params)
        // Cancelling answers the callback with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(got.last())
    }

    @Test
    fun chooserWaitsForTheCameraPermissionAndOpensWithoutItWhenDenied() {
        val activity = start().get()
        val web = webOf(activity)
        // Without CAMERA, the chooser waits while the permission is requested.
        shadowOf(web).webChromeClient.onShowFileChooser(web, {}, params)
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions.single())
        // -1 is PERMISSION_DENIED; the chooser then opens without the camera intent.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(-1))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertNull(chooser.extras!!.get(Intent.EXTRA_INITIAL_INTENTS))
    }

    @Test
    fun pageCameraRequestIsGrantedOnlyToTheAppOrigin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val web = webOf(start().get())
        val answers = mutableListOf<String>()
        fun ask(origin: String) = shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += "grant" }
            override fun deny() { answers += "deny" }
        })
        // Only the app's origin is granted the page's video capture; any other origin is denied,
        // and the answers follow call order.
        ask("https://webapp.example/")
        ask("https://other.test/")
        assertEquals(listOf("grant", "deny"), answers)
    }

    @Test
    fun healthStatusAndSettingsSnapshots() {
        // healthStatus reports sdk "ok", not connected, and the stored last result.
        ShadowHealthConnectManager.publish()
        val bridge = bridgeOf(webOf(start().get()))
        val ctx = RuntimeEnvironment.getApplication()
        Prefs.setLastResult(ctx, "Synced")
        val status = JSONObject(bridge.healthStatus())
        assertEquals("ok", status.getString("sdk"))
        assertFalse(status.getBoolean("connected"))
        assertEquals("Synced", status.getString("last"))
        // A reminder time and the alerts flag set through the bridge show up in settings(), and an
        // unset evening time reads as an empty string.
        bridge.setWeighReminder("07:30")
        bridge.setFastAlerts(false)
        val settings = JSONObject(bridge.settings())
        assertEquals("07:30", settings.getString("weighTime"))
        assertFalse(settings.getBoolean("fastAlerts"))
        assertEquals("", settings.getString("eveningTime"))
    }
}
