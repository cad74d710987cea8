/*
 * Renders the main screen once against a local StationServer and saves it as a PNG. The activity
 * starts and the test waits for two dialogs, then prints the texts of the screen and of each
 * dialog and draws them all onto one bitmap.
 */
package com.ixrora.radio

import android.graphics.Bitmap
import android.graphics.Canvas
import com.ixrora.radio.main.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import station.StationServer

/** The start: the host's part for MainActivity (README: mvn test -Dtest=AppStart). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = StationServer().apply { start() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { ShadowDialog.getShownDialogs().size >= 2 }
        val root = activity.window.decorView
        println("Main screen: " + texts(root).joinToString(" | "))
        // Bitmap.createBitmap rejects a zero size, so the decor view must already be laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        for (dialog in ShadowDialog.getShownDialogs()) {
            val view = dialog.window!!.decorView
            println("Dialog: " + texts(view).joinToString(" | "))
            canvas.save()
            // Each dialog is centered over the screen, e.g. a 400×300 dialog on a 480×800 screen
            // is offset by (40, 250).
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }
}
