/*
 * Starts MainActivity under Robolectric against a local relay server and saves a picture of its
 * home screen. The server address is written to the app's preferences first, then the activity is
 * built and its kept Compose content is drawn in the Compose test host. The main looper and
 * Compose are then run for about five seconds, with each new toast printed, before the root is
 * captured to a PNG.
 */
package com.elderex.messenger

import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the app against the relay server on 127.0.0.1:port (not part of the test run; see README). */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class Launcher {
    @Test
    fun start() = runComposeUiTest {
        // commit() writes at once, so the address is stored before MainActivity is built; the port
        // comes from the "port" system property, or 8080.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
            .putString("server_url", "ws://127.0.0.1:${System.getProperty("port", "8080")}").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Throws if the activity set no content while being set up.
        setContent { activity.content!!() }
        var seen: Toast? = null
        // 50 rounds of 100 ms give the app about five seconds to connect before the capture.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            waitForIdle()
            // The check compares identity, not text, so a second toast with the same text is
            // printed too; with no toast both sides are null and nothing prints.
            if (ShadowToast.getLatestToast() !== seen) println("Toast: " + ShadowToast.getTextOfLatestToast())
            seen = ShadowToast.getLatestToast()
            Thread.sleep(100)
        }
        // The target folder must already exist for ImageIO to write the file.
        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", File("target/home.png"))
        println("Home screen written to target/home.png")
    }
}
