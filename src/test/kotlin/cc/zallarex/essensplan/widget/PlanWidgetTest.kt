/*
 * Places the plan widget through Phone.widget and checks the texts it draws. With a last plan
 * title in Settings, it shows that title after "Zuletzt: ", and a tap starts PlanActivity. With no
 * title, it asks the user to create a plan. The tap is checked through the intent that
 * Robolectric's shadow application records, not through a real launch.
 */
package cc.zallarex.essensplan.widget

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import cc.zallarex.essensplan.data.Settings
import cc.zallarex.essensplan.stubs.Phone
import cc.zallarex.essensplan.ui.PlanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlanWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Depth-first search, starting with the view itself, for the first view that has a click
     * listener; returns null if there is none.
     */
    private fun clickable(v: View): View? =
        if (v.hasOnClickListeners()) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }

    @Test
    fun showsLastTitleAndTapOpensPlan() {
        // Stored before Phone.widget, which draws the widget and waits until it has been drawn.
        Settings(app).lastPlanTitle = "17.12. bis 23.12."
        val view = Phone.widget(app)
        // The message lists every text the widget showed, so a failure shows what was drawn
        // instead.
        assertTrue(Phone.texts(view).toString(), "Zuletzt: 17.12. bis 23.12." in Phone.texts(view))
        clickable(view)!!.performClick()
        // nextStartedActivity takes the intent that the click started.
        assertEquals(PlanActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun withoutPlanAsksToCreateOne() {
        // No title is set here; this relies on Robolectric giving each test fresh app data.
        assertTrue("Tippen zum Erstellen" in Phone.texts(Phone.widget(app)))
    }
}
