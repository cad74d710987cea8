/*
 * Shows a slider bound to the music stream volume. It starts at the current level, its range is
 * the stream's maximum, and every progress change is written straight to AudioManager.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class VolumeDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val audio = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val seekBar = SeekBar(requireContext())
        seekBar.max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Progress is set before the listener is attached, so opening the dialog does not write
        // the volume back.
        seekBar.progress = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) =
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            override fun onStartTrackingTouch(bar: SeekBar?) {}
            override fun onStopTrackingTouch(bar: SeekBar?) {}
        })
        return AlertDialog.Builder(requireContext()).setView(seekBar).create()
    }
}
