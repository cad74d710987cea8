/*
 * Shows an alert built from an intent's "message" and "title" extras, for both started intents and
 * broadcasts.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import com.ixrora.radio.R

object MessageHandler {
    fun handleIntent(activity: Activity, intent: Intent) = showMessage(activity, intent)
    fun handleBroadcast(activity: Activity, intent: Intent) = showMessage(activity, intent)

    private fun showMessage(activity: Activity, intent: Intent) {
        // Missing extras or a missing message means no dialog; the title is optional.
        val extras = intent.extras ?: return
        val message = extras.getString("message") ?: return
        // The alert is cancelable and has only an OK button with no handler.
        DialogHelper.show(activity, extras.getString("title"), message, true, activity.getString(R.string.ok), null, null, null)
    }
}
