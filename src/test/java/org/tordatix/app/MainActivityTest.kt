package org.tordatix.app

import android.view.ViewGroup
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsHomeWithTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val swipe = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SwipeRefreshLayout
        val web = (0 until swipe.childCount).map { swipe.getChildAt(it) }.first { it is WebView } as WebView
        assertEquals(MainActivity.HOME, shadowOf(web).lastLoadedUrl)
        assertEquals("1.0.8", (shadowOf(web).getJavascriptInterface("SDApp") as MainActivity.Bridge).version())
    }
}
