package flipboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.server.FlapServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, with Robolectric as the host (left out of the test suite; run it by name, see the
 * README): the server stand-in on 127.0.0.1 with the state file -Dstate (default
 * stubs/start-state.json), server_baseurl pointed at it, and the app's launcher activity as the
 * manifest names it. It writes the screen to -Dpng (default app/target/start.png) and prints the
 * texts shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val server = File(System.getProperty("state", "../stubs/start-state.json")).reader().use { FlapServer(it) }
        server.start(0)
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", server.baseUrl).commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // Until the content from the stand-in has arrived and shows.
        val deadline = System.currentTimeMillis() + 10000
        while (texts(activity.window.decorView).size < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File(System.getProperty("png", "target/start.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${png.absolutePath}")
        texts(screen).forEach { println(it) }
        server.stop()
    }

    private fun texts(view: View): List<CharSequence> = when {
        view is TextView && view.isShown && view.text.isNotEmpty() -> listOf(view.text)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
