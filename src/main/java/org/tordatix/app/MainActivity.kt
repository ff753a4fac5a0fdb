/*
 * Hosts the web app in a full-screen WebView inside a pull-to-refresh layout and connects it to
 * native features. Page scripts call the Bridge object, exposed as SDApp, to start Health Connect
 * permission and sync, to store reminder and fasting settings, and to push widget data; native
 * results go back through js(), which calls the page's SDAppEvent function only if the page
 * defines it. File uploads and camera capture pass through onShowFileChooser, camLauncher and
 * fileLauncher, which hand state to each other through fileCallback, cameraUri, pendingChooser and
 * pendingWebPerm. Only http(s) URLs on the app's own host load in the WebView; other links and
 * downloads open in external activities.
 */
package org.tordatix.app

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/** Thin WebView wrapper around the web app. */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * Callback from the latest onShowFileChooser call, still waiting for an answer. It is answered
     * with null before being replaced, so the page's file input is never left waiting.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI the camera intent writes to. It is set only when the chooser offered a camera
     * entry, and it becomes the result when the picker returns no URIs.
     */
    private var cameraUri: Uri? = null
    // Pending camera runtime-permission handoffs.
    private var pendingWebPerm: android.webkit.PermissionRequest? = null
    /**
     * Set while a file chooser waits for the camera permission; camLauncher calls it with the
     * grant result, so the chooser opens whether or not the camera entry can be added.
     */
    private var pendingChooser: ((Boolean) -> Unit)? = null

    private fun hasCamera() =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        /**
         * Default start page. startUrl falls back to it, and onNewIntent reads it as meaning no
         * specific target.
         */
        const val HOME = "https://webapp.example/app?source=android"
        const val EXTRA_URL = "url" // deep-link target URL
    }

    /**
     * Builds the picker result in priority order: every clip-data item for a multi-select, else
     * the single data URI, else the camera output URI. For example, picking two gallery photos
     * gives two clip items and cameraUri is ignored, while a camera shot returns no data, so
     * cameraUri is sent. A cancel or an empty result sends null, which releases the page's input.
     */
    private val fileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val cb = fileCallback ?: return@registerForActivityResult
        // Cleared before answering, so a later chooser cannot reuse this callback.
        fileCallback = null
        if (res.resultCode != RESULT_OK) {
            cb.onReceiveValue(null)
            return@registerForActivityResult
        }
        val uris = mutableListOf<Uri>()
        val data = res.data
        if (data != null) {
            data.clipData?.let { cd ->
                for (i in 0 until cd.itemCount) uris.add(cd.getItemAt(i).uri)
            }
            if (uris.isEmpty()) data.data?.let { uris.add(it) }
        }
        if (uris.isEmpty()) cameraUri?.let { uris.add(it) }
        cb.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
    }

    /**
     * The connection is stored as true when any permission was granted. The page gets the granted
     * and total counts, for example 3 of 5, and decides what a partial grant means. Only a
     * non-empty grant schedules the worker and runs an announced sync.
     */
    private val healthLauncher = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        Prefs.setConnected(this, granted.isNotEmpty())
        if (granted.isNotEmpty()) {
            SyncWorker.schedule(this)
            runSync(announce = true)
        }
        js("window.SDAppEvent && SDAppEvent(" +
            JSONObject().put("type", "health")
                .put("granted", granted.size)
                .put("total", HealthSync.PERMISSIONS.size) + ")")
    }

    private val notifLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* the result is not used */ }

    /**
     * One permission result serves two waiters: a page media request in pendingWebPerm and a file
     * chooser in pendingChooser. Both are cleared so a later result cannot answer them twice.
     */
    private val camLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingWebPerm?.let { req ->
            if (granted) req.grant(arrayOf(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            else req.deny()
        }
        pendingWebPerm = null
        pendingChooser?.invoke(granted)
        pendingChooser = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws behind the system bars; the insets listener below supplies the padding that keeps
        // content clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.decorView.setBackgroundColor(Color.parseColor("#0A0E0D"))

        web = WebView(this)
        swipe = SwipeRefreshLayout(this).apply {
            addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
            setColorSchemeColors(Color.parseColor("#34D399"))
            setProgressBackgroundColorSchemeColor(Color.parseColor("#141A18"))
            setOnRefreshListener { web.reload() }
            // Only pull down when the web content is at the very top, so we
            // never hijack page scrolling.
            setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 }
        }
        setContentView(swipe)

        // Edge-to-edge: content is kept clear of the system bars (status bar
        // icons stay light since the page is dark); bottom inset grows with
        // the keyboard so focused inputs stay above it.
        WindowInsetsControllerCompat(window, swipe).isAppearanceLightStatusBars = false
        // The bottom padding is the larger of the bar inset and the keyboard height, so a 48px
        // navigation bar under an 800px keyboard gives 800px. Returning CONSUMED stops the insets
        // reaching the WebView, so they are not applied a second time.
        ViewCompat.setOnApplyWindowInsetsListener(swipe) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            v.setPadding(bars.left, bars.top, bars.right,
                maxOf(bars.bottom, ime.bottom))
            WindowInsetsCompat.CONSUMED
        }

        web.setBackgroundColor(Color.parseColor("#0A0E0D"))
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page start audio or video without a user tap.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // Appends an app marker to the default user agent, so requests from this wrapper can
            // be told apart by their user agent.
            userAgentString = "$userAgentString TordaTixApp/${BuildConfig.VERSION_NAME}"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        // Only the @JavascriptInterface methods are callable from the page. They run on a WebView
        // background thread, which is why the UI work inside them goes through runOnUiThread.
        web.addJavascriptInterface(Bridge(), "SDApp")
        // Downloads are handed to whichever app views the URL; if none can, the download is
        // dropped silently.
        web.setDownloadListener { url, _, _, _, _ ->
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            catch (_: Exception) {}
        }

        web.webViewClient = object : WebViewClient() {
            // Returns false, so the WebView loads the page, only for http or https on the app host
            // or one of its subdomains. A tel: link or another site's page is handed to the system
            // instead, and the WebView stays where it is.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                val host = url.host ?: ""
                val isHttp = url.scheme == "https" || url.scheme == "http"
                val isApp = host == "webapp.example" || host.endsWith(".webapp.example")
                if (!isHttp || !isApp) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: Exception) {}
                    return true
                }
                return false
            }
            override fun onPageFinished(view: WebView, url: String) {
                swipe.isRefreshing = false
                // Writes cookies, such as a login session, to storage after every page load.
                CookieManager.getInstance().flush()
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed subresources are ignored. Only a failed main page is replaced by an
                // offline page whose button loads HOME; the failed URL is passed as the history
                // entry.
                if (request.isForMainFrame) {
                    swipe.isRefreshing = false
                    val html = """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>body{background:#0a0e0d;color:#e8efec;font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:90vh;text-align:center;padding:24px}
b{color:#34d399}button{margin-top:18px;background:#34d399;color:#04130c;border:0;border-radius:14px;padding:14px 26px;font-weight:700;font-size:16px}</style></head>
<body><div><div style="font-size:48px">🐍</div><h2>No connection</h2><p>Check your internet — your data is safe.<br>Pull down or tap below to try again.</p>
<button onclick="location.href='$HOME'">Try again</button></div></body></html>"""
                    view.loadDataWithBaseURL(HOME, html, "text/html", "utf-8", request.url.toString())
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // Camera is granted only to the app's own origin, asking for the
            // runtime permission first if needed; everything else is denied.
            override fun onPermissionRequest(req: android.webkit.PermissionRequest) {
                // The request may arrive off the UI thread. Handling moves there because it
                // touches pendingWebPerm and launches a permission dialog.
                runOnUiThread {
                    val host = req.origin.host ?: ""
                    val isApp = host == "webapp.example" || host.endsWith(".webapp.example")
                    val wantsCam = req.resources.contains(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    if (isApp && wantsCam) {
                        if (hasCamera()) {
                            req.grant(arrayOf(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        } else {
                            // Only one request can wait for the runtime dialog, so an earlier one
                            // is denied rather than left unanswered.
                            pendingWebPerm?.deny()      // overlapping request
                            pendingWebPerm = req
                            camLauncher.launch(android.Manifest.permission.CAMERA)
                        }
                    } else {
                        req.deny()
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // Resolves any earlier callback with null, since the WebView expects every
                // callback to be answered.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                val allowMultiple = params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                val intent = params.createIntent().apply {
                    if (allowMultiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                val acceptsImage = params.acceptTypes.any { it.isBlank() || it.startsWith("image") }
                // Wraps the page's own picker intent in a system chooser, adding a camera capture
                // entry only for image picks when permission is granted. If the photo file or its
                // URI cannot be created, the chooser opens without the camera entry.
                val launchChooser = { withCamera: Boolean ->
                    val chooser = Intent.createChooser(intent, "Add photo")
                    cameraUri = null
                    if (acceptsImage && withCamera) {
                        try {
                            val dir = java.io.File(cacheDir, "camera").apply { mkdirs() }
                            // A timestamped name puts each capture in a new file under the cache's
                            // camera folder.
                            val file = java.io.File(dir, "photo_${System.currentTimeMillis()}.jpg")
                            cameraUri = FileProvider.getUriForFile(
                                this@MainActivity, "$packageName.files", file)
                            val cam = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cam))
                        } catch (_: Exception) { cameraUri = null }
                    }
                    try { fileLauncher.launch(chooser) } catch (_: Exception) {
                        // If no activity can show the chooser, the page's callback is answered
                        // with null at once.
                        fileCallback?.onReceiveValue(null); fileCallback = null
                    }
                }
                // Camera only for image picks, and only once permitted; the
                // chooser opens either way.
                if (acceptsImage && !hasCamera()) {
                    pendingChooser = { granted -> launchChooser(granted) }
                    camLauncher.launch(android.Manifest.permission.CAMERA)
                } else {
                    launchChooser(acceptsImage)
                }
                // True tells the WebView that this code owns the callback and will answer it
                // later.
                return true
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Steps back through WebView history first and closes the activity only when there
                // is none.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // After recreation the saved WebView history is restored instead of loading the start URL
        // again.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else web.loadUrl(startUrl(intent))
    }

    /**
     * Accepts an EXTRA_URL only if it begins with the app's https origin and its host is exactly
     * the app host; next it accepts an https VIEW data URI with that host. Anything else,
     * including a null intent, gives HOME, so an extra naming a subdomain is rejected.
     */
    private fun startUrl(i: Intent?): String {
        val deep = i?.getStringExtra(EXTRA_URL)
        if (!deep.isNullOrBlank() && deep.startsWith("https://webapp.example") &&
            Uri.parse(deep).host == "webapp.example") return deep
        val data = i?.data // deep link from system
        if (data != null && data.scheme == "https" && data.host == "webapp.example") return data.toString()
        return HOME
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Reused instance → jump to the requested page.
        val target = startUrl(intent)
        // HOME means no specific target was asked for, so the page already open is kept.
        if (target != HOME) web.loadUrl(target)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onCreate so navigation history survives recreation.
        web.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        if (Prefs.isConnected(this)) {
            // Syncs on resume only when connected and the last sync is more than five minutes old,
            // for example six minutes after the previous one. The sync runs without notifying the
            // page.
            val overdue = System.currentTimeMillis() - Prefs.lastSync(this) > 5 * 60_000
            if (overdue) runSync(announce = false)
        }
    }

    private fun runSync(announce: Boolean) {
        // Runs in lifecycleScope, so the coroutine is cancelled with the activity and its result
        // then never reaches the page.
        lifecycleScope.launch {
            val r = HealthSync.sync(applicationContext)
            if (announce) js("window.SDAppEvent && SDAppEvent(" +
                JSONObject().put("type", "sync").put("result", r) + ")")
        }
    }

    /**
     * evaluateJavascript must run on the UI thread; this lets bridge methods call it from their
     * background thread.
     */
    private fun js(code: String) = runOnUiThread { web.evaluateJavascript(code, null) }

    private fun askNotifications() {
        // Notification permission is a runtime permission only from API 33, so nothing is asked
        // below that.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    // ---- Health Connect intents --------------------------------------
    private fun openHealthConnect() {
        // Falls back to the store listing when no activity handles the settings action.
        try {
            startActivity(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))
        } catch (_: Exception) { openHealthConnectStore() }
    }
    private fun openHealthConnectStore() {
        // Tries the store app first and then the web listing; if both fail, nothing happens.
        try {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"))
                .setPackage("com.android.vending"))
        } catch (_: Exception) {
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"))) }
            catch (_: Exception) {}
        }
    }

    // ---- JS bridge ----------------------------------------------------
    inner class Bridge {
        @JavascriptInterface
        fun version(): String = BuildConfig.VERSION_NAME

        @JavascriptInterface
        fun healthStatus(): String {
            // Reduces the SDK status to the short codes the page reads: "ok", "update" when the
            // provider needs updating, otherwise "none" below API 28 and "install" from 28 on.
            val sdk = when (HealthConnectClient.getSdkStatus(this@MainActivity)) {
                HealthConnectClient.SDK_AVAILABLE -> "ok"
                HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update"
                else -> if (Build.VERSION.SDK_INT < 28) "none" else "install"
            }
            return JSONObject()
                .put("sdk", sdk)
                .put("connected", Prefs.isConnected(this@MainActivity))
                .put("lastSync", Prefs.lastSync(this@MainActivity))
                .put("last", Prefs.lastResult(this@MainActivity))
                .toString()
        }

        @JavascriptInterface
        fun connect(syncUrl: String) {
            // Only URLs under the app's own https origin are stored; any other URL is ignored
            // without telling the page.
            if (!syncUrl.startsWith("https://webapp.example/")) return
            Prefs.setSyncUrl(this@MainActivity, syncUrl)
            runOnUiThread {
                val st = HealthConnectClient.getSdkStatus(this@MainActivity)
                // Shows the permission dialog when the SDK is available and opens the store
                // otherwise. Notification permission is asked in both cases.
                if (st == HealthConnectClient.SDK_AVAILABLE) {
                    try { healthLauncher.launch(HealthSync.PERMISSIONS) }
                    catch (_: Exception) { openHealthConnect() }
                } else openHealthConnectStore()
                askNotifications()
            }
        }

        @JavascriptInterface
        fun syncNow() { runSync(announce = true) }

        @JavascriptInterface
        fun disconnect() {
            // Clears the connection flag and sync URL and cancels background sync; reminders and
            // fasting alerts are left as they are.
            Prefs.setConnected(this@MainActivity, false)
            Prefs.setSyncUrl(this@MainActivity, "")
            SyncWorker.cancel(this@MainActivity)
        }

        @JavascriptInterface
        fun openHealthSettings() = runOnUiThread { openHealthConnect() }

        @JavascriptInterface
        fun fastState(startMs: String, milestones: String) {
            // A non-numeric start becomes 0, which does not trigger the permission request.
            // Invalid milestone JSON becomes an empty array, so the stored milestones are always
            // valid JSON.
            val start = startMs.toLongOrNull() ?: 0L
            val ms = try { JSONArray(milestones) } catch (_: Exception) { JSONArray() }
            Prefs.setMilestones(this@MainActivity, ms.toString())
            Notifier.setFast(this@MainActivity, start, ms)
            Widgets.setFastStart(this@MainActivity, start)
            if (start > 0 && Prefs.fastAlerts(this@MainActivity))
                runOnUiThread { askNotifications() }
        }

        // Stores the home-screen widget payload sent by the page.
        @JavascriptInterface
        fun widgets(json: String) {
            // Malformed JSON is dropped and the widget data stays as it was.
            try { Widgets.setData(this@MainActivity, JSONObject(json)) } catch (_: Exception) {}
        }

        // ---- Reminders. Times arrive as strings from the page; a blank
        //      time asks for no notification permission. -----------------
        @JavascriptInterface
        fun setWeighReminder(hhmm: String) {
            // scheduleWeigh receives only the context, so the time is stored before it is called;
            // the two evening and nudge setters below keep the same order.
            Prefs.setWeighTime(this@MainActivity, hhmm)
            Notifier.scheduleWeigh(this@MainActivity)
            if (hhmm.isNotBlank()) runOnUiThread { askNotifications() }
        }
        @JavascriptInterface
        fun setEveningReminder(hhmm: String) {
            Prefs.setEveningTime(this@MainActivity, hhmm)
            Notifier.scheduleEvening(this@MainActivity)
            if (hhmm.isNotBlank()) runOnUiThread { askNotifications() }
        }
        @JavascriptInterface
        fun setFastNudge(hhmm: String) {
            Prefs.setNudgeTime(this@MainActivity, hhmm)
            Notifier.scheduleNudge(this@MainActivity)
            if (hhmm.isNotBlank()) runOnUiThread { askNotifications() }
        }
        @JavascriptInterface
        fun setFastAlerts(on: Boolean) {
            Prefs.setFastAlerts(this@MainActivity, on)
            // Turning alerts off hands Notifier a zero start with no milestones. Turning them on
            // reschedules nothing here and only asks for notification permission.
            if (!on) Notifier.setFast(this@MainActivity, 0, JSONArray())
            else runOnUiThread { askNotifications() }
        }

        // Current reminder settings snapshot, for the web to render its UI.
        @JavascriptInterface
        fun settings(): String = JSONObject()
            .put("weighTime", Prefs.weighTime(this@MainActivity))
            .put("fastAlerts", Prefs.fastAlerts(this@MainActivity))
            .put("eveningTime", Prefs.eveningTime(this@MainActivity))
            .put("nudgeTime", Prefs.nudgeTime(this@MainActivity))
            .toString()
    }
}
