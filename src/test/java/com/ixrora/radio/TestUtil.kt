package com.ixrora.radio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Idles the main looper in short steps, letting the player's and the server's threads work, until [done]. */
fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
    // Wall-clock deadline; each pass advances the looper 50 ms.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Real sleep lets the player's and server's own threads run, which idling the looper does
        // not.
        Thread.sleep(20)
    }
}

/** The texts of the shown TextViews under [view], in layout order. */
fun texts(view: View): List<String> = when {
    // A hidden view drops its whole subtree.
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Lets background work (data loading, the player) settle for about a second. */
fun settle() = repeat(20) {
    // 20 passes move the looper a full second; the sleeps give other threads at least 0.4 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(20)
}

/** The root view of a screen that builds its views in code. */
@Suppress("UNCHECKED_CAST")
fun <T : View> content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as T

private val launched = ArrayList<ActivityController<*>>()

/** Starts a screen as the host would; [closeAll] ends them and their dialogs after each test, as the app's static parts outlive tests. */
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(type, intent).setup().also { launched += it }

fun closeAll() {
    // Screens a test already destroyed are skipped.
    launched.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    launched.clear()
    // Forgets shown dialogs so the next test does not find this one's.
    ShadowDialog.reset()
}

/** [view] and all views under it, depth first. */
fun views(view: View): Sequence<View> = sequenceOf(view) +
    ((view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
