/*
 * Requests and abandons audio focus through the pre-O AudioManager calls and turns focus changes
 * into PlaybackControl calls.
 */
package unnamed

import android.content.Context
import android.media.AudioManager

@Suppress("DEPRECATION")
class AudioFocusHelper(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Set only by a transient loss; it records whether playback was active then, and the next
     * focus gain reads it and clears it.
     */
    private var paused = false

    fun requestAudioFocus(r: FocusRequest) {
        // Only the request's listener and focusGain are used, on the music stream.
        audioManager.requestAudioFocus(r.listener, AudioManager.STREAM_MUSIC, r.focusGain)
    }

    fun abandonAudioFocus(r: FocusRequest) {
        audioManager.abandonAudioFocus(r.listener)
    }

    fun createFocusChangeListener(control: PlaybackControl) = AudioManager.OnAudioFocusChangeListener {
        when (it) {
            AudioManager.AUDIOFOCUS_LOSS -> control.pause()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                paused = control.isPlaybackActive()
                control.pause()
            }
            // Ducking lowers the volume to 0.2 instead of pausing; the next gain restores it to 1.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> control.setVolume(0.2f)
            AudioManager.AUDIOFOCUS_GAIN -> {
                control.setVolume(1f)
                // Playback resumes only after a transient loss that interrupted playing audio. A
                // permanent loss does not set the flag.
                if (paused) control.togglePlayback()
                paused = false
            }
        }
    }
}
