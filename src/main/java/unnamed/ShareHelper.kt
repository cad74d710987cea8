/*
 * Offers a radio to other apps through the system chooser as plain text, with the name as the
 * subject and the name, a space and the stream URL as the body.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import com.ixrora.radio.R
import com.ixrora.radio.models.Radio

object ShareHelper {
    fun share(activity: Activity, radio: Radio) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, radio.name).putExtra(Intent.EXTRA_TEXT, radio.name + " " + radio.url)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)))
    }
}
