/*
 * Checks what the home-screen widgets display after the page sends data through the bridge. The
 * test creates widgets through the shadow AppWidgetManager, pushes a JSON payload or fast state,
 * and reads the inflated views back. It also checks local values stored by Widgets.setLocal:
 * today's local values override the payload, and stale or malformed input falls back to what was
 * shown before.
 */
package org.tordatix.app

import android.appwidget.AppWidgetManager
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
    private val bridge = bridgeOf(webOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()))

    /**
     * Reads a TextView from the widget's current rendered view. The `!!` makes the test fail fast
     * if the layout lacks that id.
     */
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()

    @Test
    fun pagePayloadShowsAndTodaysLocalStepsWin() {
        val steps = widgets.createWidget(StepsWidget::class.java, R.layout.widget_steps)
        val health = widgets.createWidget(HealthWidget::class.java, R.layout.widget_health)
        bridge.widgets("""{"steps":4321,"stepsGoal":8000,"kcal":1500,"weight":80.25}""")
        // Numbers are grouped by thousands with a space, so 4321 shows as "4 321" and the goal
        // 8000 as "of 8 000".
        assertEquals("4 321", text(steps, R.id.sVal))
        assertEquals("of 8 000", text(steps, R.id.sSub))
        // Weight is shown with one decimal, so 80.25 displays as 80.3.
        assertEquals("80.3", text(health, R.id.hWeight))
        // Local data dated today takes precedence over the page's 4321 steps. The 450 sleep
        // minutes render as 7h 30m (7 × 60 + 30).
        Widgets.setLocal(ctx, LocalDate.now().toString(), 5000, 450)
        assertEquals("5 000", text(steps, R.id.sVal))
        assertEquals("7h 30m sleep", text(health, R.id.hSleep))
        // Local data dated yesterday is ignored, so steps fall back to the payload's 4321.
        Widgets.setLocal(ctx, LocalDate.now().minusDays(1).toString(), 9000, -1)
        assertEquals("4 321", text(steps, R.id.sVal))
        // Malformed JSON must leave the last good values on screen rather than clearing them.
        bridge.widgets("{not json")
        assertEquals("4 321", text(steps, R.id.sVal))
        widgets.getViewFor(steps).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
    }

    @Test
    fun fastWidgetsCountFromTheStartOrShowIdle() {
        val fast = widgets.createWidget(FastWidget::class.java, R.layout.widget_fast)
        val ring = widgets.createWidget(FringWidget::class.java, R.layout.widget_fring)
        bridge.fastState((System.currentTimeMillis() - 2 * 3_600_000).toString(), "[1, 16]")
        val timer = widgets.getViewFor(fast).findViewById<Chronometer>(R.id.fTimer)!!
        assertEquals(View.VISIBLE, timer.visibility)
        // The Chronometer counts from its base, so a fast that started two hours ago sets the base
        // two hours before elapsedRealtime. The 5-second tolerance covers time spent between the
        // two clock reads.
        assertEquals((SystemClock.elapsedRealtime() - 2 * 3_600_000).toDouble(), timer.base.toDouble(), 5_000.0)
        assertEquals(View.GONE, widgets.getViewFor(fast).findViewById<View>(R.id.fIdle)!!.visibility)
        // Two hours into a fast with milestones [1, 16], the 1 h mark is passed, so the ring shows
        // the next one, 16 h.
        assertEquals("next: 16 h", text(ring, R.id.fSub))
        // A start of "0" with no milestones is the idle state: the idle view appears and the timer
        // is hidden.
        bridge.fastState("0", "[]")
        assertEquals(View.VISIBLE, widgets.getViewFor(ring).findViewById<View>(R.id.fIdle)!!.visibility)
        assertTrue(widgets.getViewFor(fast).findViewById<View>(R.id.fTimer)!!.visibility == View.GONE)
    }
}
