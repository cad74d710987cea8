/*
 * Callback contracts between the player, views and helpers.
 */
package unnamed

import com.ixrora.radio.models.Radio

/**
 * MiniPlayerFragment implements this to mirror the station, the stream title and the playback
 * state.
 */
interface PlayerListener {
    fun onRadioChanged(radio: Radio?)
    fun onMetadataChanged(streamTitle: String)
    fun onBuffering()
    fun onPaused()
    fun onPlaying()
    fun onStopped()
}

interface AdapterListener {
    fun onPlayerChanged()
}

/**
 * The calls AudioFocusHelper makes when focus changes.
 */
interface PlaybackControl {
    fun pause()
    fun setVolume(volume: Float)
    fun stopPlayback()
    fun isPlaybackActive(): Boolean
    fun togglePlayback()
}

interface DataReadListener {
    /**
     * Same shape as RadioRecorder.write: a slice of the buffer from offset, length bytes long.
     */
    fun onDataRead(buffer: ByteArray, offset: Int, length: Int)
}
