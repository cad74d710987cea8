/*
 * Mutable holder of audio focus request settings, built through a builder; AudioFocusHelper reads
 * its listener and focusGain.
 */
package unnamed

import android.media.AudioManager.OnAudioFocusChangeListener
import androidx.media.AudioAttributesCompat

class FocusRequest {
    var listener: OnAudioFocusChangeListener? = null
    var attributes: AudioAttributesCompat? = null
    var focusGain = 0
    var willPauseWhenDucked = false
    var acceptsDelayedFocusGain = false

    /**
     * The builder writes into one FocusRequest created with the given gain.
     */
    class Builder(focusGain: Int) {
        private val request = FocusRequest().also { it.focusGain = focusGain }

        fun setOnAudioFocusChangeListener(l: OnAudioFocusChangeListener) = apply { request.listener = l }
        fun setAudioAttributes(a: AudioAttributesCompat) = apply { request.attributes = a }
        fun setFocusGain(gain: Int) = apply { request.focusGain = gain }
        fun setWillPauseWhenDucked(b: Boolean) = apply { request.willPauseWhenDucked = b }
        fun setAcceptsDelayedFocusGain(b: Boolean) = apply { request.acceptsDelayedFocusGain = b }
        /**
         * Returns that same instance, so setters called after build still change the built
         * request.
         */
        fun build() = request
    }
}
