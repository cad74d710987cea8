/*
 * Wraps one MediaSession tagged "RadioPlayer" that is active from creation and carries station
 * metadata and playback state.
 */
package unnamed

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.ixrora.radio.models.Radio

class MediaSessionHelper(context: Context) {

    private val session = MediaSessionCompat(context, "RadioPlayer").apply { isActive = true }

    /**
     * The station name goes to the title and the stream metadata to the artist; then the state is
     * set.
     */
    fun updateMetadata(radio: Radio, metadata: String, state: Int) {
        session.setMetadata(MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, radio.name)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata).build())
        setPlaybackState(state)
    }

    fun setPlaybackState(state: Int) {
        // Position is reported as unknown, with playback speed 1.
        session.setPlaybackState(PlaybackStateCompat.Builder().setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f).build())
    }
}
