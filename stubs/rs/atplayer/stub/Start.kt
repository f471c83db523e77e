// Starts the app as a user would, here: the portal and management-server stand-ins come up on 127.0.0.1,
// the app's settings point at them and MainActivity runs under Robolectric (the app's host on this machine).
// Not part of the app: run with the README's start command. -Dopen=tv|vod|radio|settings also opens that tile.
package rs.atplayer.stub

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.atplayer.MainActivity
import rs.atplayer.Prefs
import rs.atplayer.R
import rs.atplayer.texts

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Serbian, the app's default language (values/).
@Config(qualifiers = "sr-w960dp-h540dp-land-mdpi")
class Start {

    @Test fun start() {
        val portal = PortalStub().start()
        val server = ManagementStub().start()
        try {
            val prefs = Prefs(RuntimeEnvironment.getApplication())
            prefs.portalUrl = portal.url
            prefs.serverUrl = server.url
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            run(3000)
            show(home, "home")
            val tile = mapOf("tv" to R.id.tileTv, "vod" to R.id.tileVod, "radio" to R.id.tileRadio,
                "settings" to R.id.tileSettings)[System.getProperty("open") ?: ""] ?: return
            home.findViewById<View>(tile).performClick()
            val next = shadowOf(home).nextStartedActivity ?: return
            val a = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                .setup().get()
            run(5000)
            show(a, System.getProperty("open"))
        } finally {
            server.stop(); portal.stop()
        }
    }

    /** Runs the main looper for [ms] of app time while the app's IO work runs on real threads. */
    private fun run(ms: Long) {
        repeat((ms / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** Writes the screen to target/<name>.png and prints its visible texts. */
    private fun show(a: Activity, name: String) {
        val root = a.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val f = File("target/$name.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${a.javaClass.simpleName}: ${f.absolutePath}")
        texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
