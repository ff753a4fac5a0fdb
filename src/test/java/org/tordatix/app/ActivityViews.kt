/*
 * Test helpers that find MainActivity's WebView under the first child of its content view and
 * fetch the object registered as its "SDApp" JavaScript interface.
 */
package org.tordatix.app

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

/** The activity's WebView, inside its pull-to-refresh layout. */
fun webOf(activity: Activity): WebView {
    val swipe = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    return (0 until swipe.childCount).map { swipe.getChildAt(it) }.first { it is WebView } as WebView
}

fun bridgeOf(web: WebView) = shadowOf(web).getJavascriptInterface("SDApp") as MainActivity.Bridge
