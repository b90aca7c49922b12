/*
 * Phone stand-in: run by Robolectric, it opens one screen of the app as a person would, with the
 * stand-ins of stubs/ in place, the app's permissions granted and the accounts of
 * stubs/data/accounts.json typed into the settings, and saves a PNG of it under target/.
 * Started as the README says:
 *   mvn -q test -Dtest=Phone -Dscreen=PlanActivity [-Dclick="Plan erstellen" -Dwait="Fertig"]
 * -Dscreen names an activity (MainActivity when not given) or "widget"; -Dclick presses the
 * control with that text, -Dwait waits for a text to show before the picture is taken.
 */
package cc.zallarex.essensplan.stubs

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.zallarex.essensplan.widget.PlanWidgetReceiver
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Phone {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        grantAll(app)
        PhoneData.fillSettings(app)
        val name = System.getProperty("screen")?.ifBlank { null } ?: "MainActivity"
        if (name == "widget") {
            val view = widget(app)
            view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 600, 240)
            save(view, name)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName("cc.zallarex.essensplan.ui.$name") as Class<out Activity>
        ActivityScenario.launch(screen).use { scenario ->
            System.getProperty("click")?.ifBlank { null }?.let { compose.onNode(hasText(it) and hasClickAction()).performScrollTo().performClick() }
            System.getProperty("wait")?.ifBlank { null }?.let { text ->
                // the picture is taken in any case, so that it shows what went wrong
                runCatching { compose.waitUntil(60_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() } }
                    .onFailure { println("\"$text\" did not show: ${it.message}") }
            }
            compose.waitForIdle()
            scenario.onActivity { save(it.window.decorView, name) }
        }
    }

    companion object {
        /** As if the user had pressed every permission button and agreed. */
        fun grantAll(app: Application) {
            val info = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
            shadowOf(app).grantPermissions(*info.requestedPermissions!!)
        }

        /** Puts a plan widget on the home screen and waits until Glance has drawn it. */
        fun widget(app: Application): View {
            val manager = shadowOf(AppWidgetManager.getInstance(app))
            val id = 1
            val receiver = ComponentName(app, PlanWidgetReceiver::class.java)
            manager.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = receiver })
            // as the launcher does when a widget is placed
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
            val until = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < until) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) // Glance's frame clock runs on it
                if (texts(manager.getViewFor(id)).any { it.contains("Essensplan") }) break
                Thread.sleep(100)
            }
            return manager.getViewFor(id)
        }

        fun texts(view: View?): List<String> = when (view) {
            is android.widget.TextView -> listOf(view.text.toString())
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /** Draws a view into target/<name>.png. */
        fun save(view: View, name: String): File {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return File("target/$name.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }
    }
}
