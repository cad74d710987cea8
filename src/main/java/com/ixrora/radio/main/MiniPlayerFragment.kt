/*
 * Builds a compact player bar in code with the station name, the stream title and a play/pause
 * button. It becomes the player's listener on resume and updates its views from the player's
 * callbacks. The button toggles playback, and tapping the bar opens PlayerActivity when a radio is
 * current. The listener is set in onResume, after onCreateView has assigned the lateinit views
 * that the callbacks write to.
 */
package com.ixrora.radio.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.*
import android.widget.*
import android.widget.LinearLayout.LayoutParams
import androidx.fragment.app.Fragment
import com.ixrora.radio.R
import com.ixrora.radio.models.Radio
import com.ixrora.radio.player.PlayerActivity
import unnamed.PlayerListener
import unnamed.RadioPlayer

class MiniPlayerFragment : Fragment(), PlayerListener {
    private lateinit var nameView: TextView
    private lateinit var titleView: TextView
    private lateinit var button: ImageButton

    private fun player() = RadioPlayer.getInstance(requireContext())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        LinearLayout(requireContext()).apply {
            setBackgroundColor(Color.WHITE)
            nameView = TextView(context)
            titleView = TextView(context)
            button = ImageButton(context)
            button.setOnClickListener { player().togglePlayback() }
            addView(nameView)
            // Zero width with weight 1 makes the title take whatever width the name and the button
            // leave.
            addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(button)
            setOnClickListener {
                // With no current radio the tap does nothing, so the player screen never opens
                // empty.
                if (player().getCurrentRadioValue() != null) startActivity(Intent(context, PlayerActivity::class.java))
            }
        }

    override fun onResume() {
        super.onResume()
        player().setListener(this)
        // Events fired while this fragment was not the listener are missed, so the icon is synced
        // here from the player's current state.
        setPlaying(player().getIsPlaying())
    }

    private fun setPlaying(playing: Boolean) =
        button.setImageResource(if (playing) R.drawable.icn_player_pause else R.drawable.icn_player_play)

    override fun onRadioChanged(radio: Radio?) {
        // A null radio clears the name.
        nameView.text = radio?.name
    }

    override fun onMetadataChanged(streamTitle: String) {
        titleView.text = streamTitle
    }

    /**
     * Buffering counts as playing, so the pause icon shows while the stream loads.
     */
    override fun onBuffering() = setPlaying(true)
    override fun onPaused() = setPlaying(false)
    override fun onPlaying() = setPlaying(true)
    override fun onStopped() = setPlaying(false)
}
