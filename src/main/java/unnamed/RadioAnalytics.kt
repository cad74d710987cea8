/*
 * Logs play and error events with the station name to Firebase, and counts started radios in
 * memory.
 */
package unnamed

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixrora.radio.models.Radio

object RadioAnalytics {
    fun logPlay(radio: Radio?) = log("play_radio", radio)

    fun logError(radio: Radio) = log("play_error", radio)

    private fun log(event: String, radio: Radio?) {
        // Before AppInitializer.init has run, the event is dropped.
        val context = AppInitializer.context ?: return
        FirebaseAnalytics.getInstance(context).logEvent(event, Bundle().apply { putString("radio", radio?.name) })
    }
}

object PlayerEvents {
    /**
     * Starts again from zero whenever the process restarts.
     */
    var starts = 0

    fun onRadioStarted() {
        starts++
    }
}
