/*
 * Shows a generic alert whose buttons signal through Handlers.
 */
package unnamed

import android.content.Context
import android.os.Handler
import androidx.appcompat.app.AlertDialog

object DialogHelper {
    fun show(context: Context, title: String?, message: String, cancelable: Boolean, okTitle: String,
             okHandler: Handler?, cancelTitle: String?, cancelHandler: Handler?) {
        // Each button sends an empty message with what 0 to its Handler; a null Handler means the
        // button only dismisses.
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
            .setPositiveButton(okTitle) { _, _ -> okHandler?.sendEmptyMessage(0) }
        // Without a cancel title the dialog has only the OK button.
        if (cancelTitle != null) {
            builder.setNegativeButton(cancelTitle) { _, _ -> cancelHandler?.sendEmptyMessage(0) }
        }
        builder.show()
    }
}
