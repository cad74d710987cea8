/*
 * Lets the user enter or edit a radio's name and stream URL, test-play it, and save it through
 * RadioRepository. A Radio may arrive in the intent extras under "com.myradio.args"; otherwise a
 * blank Radio is edited, and a radioId of 0 makes the save an insert rather than an update. Play
 * sends the current fields to the shared RadioPlayer with playbackListener attached, whose
 * onPlaying sets urlPlayed, while urlWatcher clears it on any URL edit. So Save only proceeds once
 * playback has been reported since the last URL change; afterwards the stored radio is played and
 * the screen closes.
 */
package com.ixrora.radio.myradios

import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ixrora.radio.R
import com.ixrora.radio.models.Radio
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_add_radio.*
import unnamed.PlayerListener
import unnamed.RadioRepository
import unnamed.RadioPlayer

class AddRadioActivity : AppCompatActivity() {
    private var radio: Radio? = null

    // Becomes true once the entered URL has started playing; a radio is only saved after that
    private var urlPlayed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_radio)
        setupToolbar()
        if (intent != null && intent.extras != null) {
            // The as? cast turns an extra that is not a Radio into null, which the next check
            // replaces with a blank Radio.
            radio = intent.extras!!.getParcelable<Parcelable>("com.myradio.args") as? Radio
        }
        if (radio == null) {
            radio = Radio()
        }
        radioUrlEText.setText(radio!!.url)
        radioNameEText.setText(radio!!.name)
        // The watcher is attached after the prefill above, so loading an existing URL does not
        // clear urlPlayed.
        radioUrlEText.addTextChangedListener(urlWatcher)
        playBtn.setOnClickListener { playRadioUrl() }
        addBtn.setOnClickListener { saveRadio() }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.let {
            it.title = getString(R.string.add_radio)
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveRadio() {
        // Trimming every char up to ' ' removes spaces and control characters, so a field of only
        // blanks counts as empty.
        val name = radioNameEText.editableText.toString().trim { it <= ' ' }
        val url = radioUrlEText.editableText.toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
            showToast(getString(R.string.missing_radio_info_msg))
            return
        }
        // The event is logged whenever both fields are filled, even if the save is then refused
        // because the URL has not played.
        logAddRadioEvent(name, url)
        if (!urlPlayed) {
            showToast(getString(R.string.url_not_played))
            return
        }
        val radioRepository: RadioRepository = RadioRepository.getInstance(this)
        val radioId: Long
        // A radioId of 0 marks a radio not yet stored, so it is added; any other id updates that
        // row.
        radioId = if (radio!!.radioId == 0L) {
            radioRepository.addRadio(name, url)
        } else {
            radioRepository.updateRadio(radio!!.radioId, name, url)
        }
        // The radio is reloaded from the repository by id; if none is found, playback is stopped
        // instead of playing it.
        val radio = radioRepository.getRadio(radioId)
        if (radio == null) {
            RadioPlayer.getInstance(this).stop()
        } else {
            RadioPlayer.getInstance(this).playRadio(radio)
        }
        this.finish()
    }

    private fun playRadioUrl() {
        val url = radioUrlEText.editableText.toString().trim { it <= ' ' }
        val name = radioNameEText.editableText.toString().trim { it <= ' ' }
        if (!TextUtils.isEmpty(url)) {
            // Cleared before each attempt so an earlier success cannot approve this URL; only a
            // new onPlaying sets it again.
            urlPlayed = false
            val radioPlayer = RadioPlayer.getInstance(this)
            radioPlayer.setListener(playbackListener)
            // Writes the typed values into the held Radio so the player receives exactly what the
            // user entered.
            radio!!.name = name
            radio!!.url = url
            radioPlayer.playRadio(radio!!)
        }
    }

    val playbackListener: PlayerListener = object : PlayerListener {
        override fun onStopped() {}
        override fun onRadioChanged(radio: Radio?) {}
        override fun onMetadataChanged(streamTitle: String) {}
        override fun onPaused() {}
        override fun onPlaying() {
            setUrlPlayed(true)
        }

        override fun onBuffering() {}
    }

    val urlWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Fires on any change to the URL text, so even a one-character edit requires playing
            // again before saving.
            setUrlPlayed(false)
        }

        override fun afterTextChanged(s: Editable) {}
    }

    fun setUrlPlayed(urlPlayed: Boolean) {
        this.urlPlayed = urlPlayed
    }

    fun showToast(message: String?) {
        val toast = Toast.makeText(this@AddRadioActivity, message, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    fun logAddRadioEvent(radioName: String?, radioLink: String?) {
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val params = Bundle()
        params.putString("radio_name", radioName)
        params.putString("radio_url", radioLink)
        mFirebaseAnalytics.logEvent("add_radio", params)
    }
}
