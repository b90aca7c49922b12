/*
 * Phone stand-in: run by Robolectric, it opens one screen of the app, as a person would from the
 * launcher, and saves a PNG of it as target/<Activity>.png. Started as the README says:
 *   mvn -q test -Dtest=Phone -Dscreen=PlanActivity   (MainActivity when -Dscreen is not given)
 */
package cc.zallarex.essensplan.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Phone {
    @Test
    fun start() {
        val name = System.getProperty("screen")?.ifBlank { null } ?: "MainActivity"
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName("cc.zallarex.essensplan.ui.$name") as Class<out Activity>
        val activity = Robolectric.buildActivity(screen).setup().get()
        ShadowLooper.idleMainLooper()
        snapshot(activity, name)
    }

    companion object {
        /** Draws the activity's window into target/<name>.png. */
        fun snapshot(activity: Activity, name: String): File {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return File("target/$name.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }
    }
}
