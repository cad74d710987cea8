/*
 * Records the bytes of a playing stream into a file in the app's recordings folder for at most one
 * hour. start opens the file and starts a one-second countdown on the main looper, and write
 * appends whatever the stream hands it. stop runs when the countdown ends, on reset, or from
 * updatePlayer when the player stops; it closes the file and counts the recording. The output
 * stream is shared between threads under this object's lock.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixrora.radio.models.Radio
import java.io.File
import java.io.FileOutputStream

class RadioRecorder(private val context: Context) {

    /**
     * Starts as false, so the !! reads below never fail.
     */
    private val recording = MutableLiveData(false)
    /**
     * Seconds left; 0 when idle.
     */
    private val remaining = MutableLiveData(0)
    private val handler = Handler(Looper.getMainLooper())
    private var output: FileOutputStream? = null

    private val tick = object : Runnable {
        override fun run() {
            remaining.value = remaining.value!! - 1
            // Counts down from 3600 to 0 one second at a time; reaching 0 stops the recording.
            if (remaining.value!! <= 0) stop() else handler.postDelayed(this, 1000)
        }
    }

    fun getRecordingState(): MutableLiveData<Boolean> = recording

    fun remainingTime(): LiveData<Int> = remaining

    fun start(radio: Radio) {
        // A second start while recording is ignored.
        if (recording.value!!) return
        // Falls back to internal storage when external storage is unavailable.
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "recordings").apply { mkdirs() }
        // Runs of non-word characters become "_"; for example, "Radio 1 FM!" gives
        // "Radio_1_FM__<millis>.mp3".
        val file = File(dir, radio.name.replace(Regex("\\W+"), "_") + "_${System.currentTimeMillis()}.mp3")
        // Uses the lock shared with write, so a writer thread never sees a half-set stream.
        synchronized(this) { output = FileOutputStream(file) }
        recording.value = true
        remaining.value = 3600
        handler.postDelayed(tick, 1000)
    }

    @Synchronized
    fun write(buffer: ByteArray, offset: Int, length: Int) {
        // Does nothing when no recording is open.
        output?.write(buffer, offset, length)
    }

    fun stop() {
        handler.removeCallbacks(tick)
        // Detached under the lock, so write sees null from here on and the stream is closed
        // outside the lock.
        val file = synchronized(this) { output.also { output = null } }
        file?.close()
        recording.value = false
        remaining.value = 0
        // Counted only when a file was open, so stopping while idle adds nothing.
        if (file != null) RadioPreferences.getInstance(context).addRecord()
    }

    fun reset() = stop()

    fun resume() {}

    fun updatePlayer(isPlaying: Boolean, stopped: Boolean) {
        // Only a stopped player ends the recording.
        if (stopped) stop()
    }
}
