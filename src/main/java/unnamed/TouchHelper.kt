/*
 * Runs an action on long press and consumes the event.
 */
package unnamed

import android.view.View

object TouchHelper {
    fun setHoldAction(view: View, action: () -> Unit) {
        view.setOnLongClickListener { action(); true }
    }
}
