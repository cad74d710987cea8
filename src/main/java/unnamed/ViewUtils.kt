/*
 * Visibility shortcuts, plus extra top padding equal to the status bar height.
 */
package unnamed

import android.view.View

object ViewUtils {
    fun hide(v: View) { v.visibility = View.GONE }
    fun show(v: View) { v.visibility = View.VISIBLE }
    fun makeInvisible(v: View) { v.visibility = View.INVISIBLE }
    fun addStatusBarPadding(v: View) {
        // getIdentifier returns 0 when the platform has no such dimension, which leaves the
        // padding unchanged. Each call adds the height again.
        val id = v.resources.getIdentifier("status_bar_height", "dimen", "android")
        val height = if (id > 0) v.resources.getDimensionPixelSize(id) else 0
        v.setPadding(v.paddingLeft, v.paddingTop + height, v.paddingRight, v.paddingBottom)
    }
}
