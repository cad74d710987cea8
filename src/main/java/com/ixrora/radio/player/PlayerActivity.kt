/*
 * Full-screen player screen that shows the shared RadioPlayer's current station in a ViewPager and
 * routes the transport, favourite, share, volume and record buttons to that player. The activity
 * registers itself as the player's listener, so playback callbacks set the play icon, the loading
 * spinner and the title texts. LiveData from the player drives the content-size label, the
 * record-button spin and the recording countdown, each tied to this activity's lifecycle. The
 * pager is sized only after layout has measured it. A swipe starts the station at that index, and
 * a station change from the player moves the pager to match. The currentPage field keeps these two
 * paths from triggering each other.
 */
package com.ixrora.radio.player

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.ixrora.radio.R
import com.ixrora.radio.main.BaseActivity
import com.ixrora.radio.models.Radio
import com.ixrora.radio.player.model.RecordingRadioItem
import unnamed.AdHelper
import unnamed.DialogHelper
import unnamed.Favorites
import unnamed.PlayerListener
import unnamed.RadioPlayer
import unnamed.RadioPreferences
import unnamed.RadiosPagerAdapter
import unnamed.RecentStore
import unnamed.RecordLimit
import unnamed.ShareHelper
import unnamed.TouchHelper
import unnamed.Utils
import unnamed.ViewUtils
import unnamed.VolumeDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class PlayerActivity : BaseActivity(), PlayerListener {
    private val TAG = "PlayerActivity"
    private var pagerAdapter: RadiosPagerAdapter? = null
    /**
     * Index the pager last settled on. onPageSelected compares against it, so a move made from
     * code to the player's own index does not start that station again.
     */
    private var currentPage: Int = 0

    private var player: RadioPlayer? = null
    var favorites: Favorites? = null

    /**
     * Finishes directly instead of calling super.onBackPressed, then swaps in the scale-in and
     * bottom-out transition pair.
     */
    override fun onBackPressed() {
        super.finish()
        overridePendingTransition(
                R.anim.scale_in,
                R.anim.bottom_out
        )
    }

    /**
     * Takes a View only so it matches a click-handler signature; the view is ignored.
     */
    fun close(view: View) {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableFullscreenLayout()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        setupBackground()
        ViewUtils.addStatusBarPadding(findViewById(R.id.statuBarIView))
        radioPreferences = RadioPreferences.getInstance(this)
        favorites = Favorites.get(this)

        player = RadioPlayer.getInstance(baseActivity)
        // Seeding from the player means the pager's first selection of this index is treated as
        // already playing.
        currentPage = player!!.currentIndex()

        setupViewPager()
        observeContentSize()

        val metaDataTView = findViewById<TextView>(R.id.radioMetaDataTView)
        // A TextView must be selected for a marquee ellipsize to scroll, which lets long stream
        // titles run across the label.
        metaDataTView.isSelected = true

        val playIBtn: ImageButton = findViewById(R.id.playIBtn)
        playIBtn.setOnClickListener { _ ->
            player?.togglePlayback()
        }

        val prevIBtn: ImageButton = findViewById(R.id.prevIBtn)
        prevIBtn.setOnClickListener { _ ->
            player?.playPrevious()
        }

        val nextIBtn: ImageButton = findViewById(R.id.nextIBtn)
        nextIBtn.setOnClickListener { _ ->
            player?.playNext()
        }

        val favIBtn: ImageButton = findViewById(R.id.favIBtn)
        favIBtn.setOnClickListener { _ ->
            toggleFavorite(player!!.getCurrentRadioValue()!!)
        }

        val shareIBtn: ImageButton = findViewById(R.id.shareIBtn)
        shareIBtn.setOnClickListener { _ ->
            showShareDialog(player!!.getCurrentRadioValue()!!)
        }

        val volumeIBtn: ImageButton = findViewById(R.id.volumeIBtn)
        volumeIBtn.setOnClickListener { _ ->
            showVolumeDialog()
        }

        val recordIBtn: ImageButton = findViewById(R.id.recordIBtn)
        // A tap does not start or stop recording itself. It registers a hold action on the button
        // through TouchHelper, and that action does the work.
        recordIBtn.setOnClickListener { _ ->
            setupRecordButton()
        }

        setupRecordAnimation()

        // From here on, playback callbacks reach this activity. Observers are set up first so
        // recording state is already wired.
        player?.setListener(this)

        // Runs once at creation and only hides views. A later switch away from a recording does
        // not bring them back here.
        updateRecordingUi()

        setupAds()
    }

    override fun onResume() {
        super.onResume()
        // The adapter is built only once, but each call measures again and resizes the pages. Each
        // call also adds another page-change listener. The first listener to run sets currentPage,
        // so any later listener sees an equal index and does not replay.
        setupViewPager()
    }

    private fun setupAds() {
        if (AdHelper.shouldShowAds(this)) {
            val adRequest = AdRequest.Builder().build()
            findViewById<AdView>(R.id.adView).loadAd(adRequest)
            // The banner stays hidden until a load succeeds. On success it is shown and the pager
            // is measured again in its new space.
            ViewUtils.hide(findViewById(R.id.adView))
            findViewById<AdView>(R.id.adView).adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    ViewUtils.show(findViewById(R.id.adView))
                    setupViewPager()
                }
            }
        } else {
            ViewUtils.hide(findViewById(R.id.adView))
            // Clearing the listener means no load still in flight can show the banner or resize
            // the pager.
            findViewById<AdView>(R.id.adView).adListener = null
        }
    }

    private fun setupRecordButton() {
        val recordIBtn: ImageButton = findViewById(R.id.recordIBtn)
        TouchHelper.setHoldAction(recordIBtn, {
            // The action does nothing unless audio is playing. While recording it stops the
            // recorder; otherwise onRecordTapped checks the record limit first.
            if (player!!.getIsPlaying()) {
                if (player!!.getIsRecording()) {
                    player?.getRecorderValue()?.stop()
                } else {
                    onRecordTapped()
                }
            }
        })
    }

    private fun setupBackground() {
        val bgIView: ImageView = findViewById(R.id.bgIView)
        Utils.loadBackground(this, bgIView, false)
    }

    private fun updateRecordingUi() {
        // When the current item is a saved recording, recording, favouriting and the size label do
        // not apply.
        if (player?.getCurrentRadioValue() is RecordingRadioItem) {
            ViewUtils.hide(findViewById(R.id.recordIBtn))
            ViewUtils.hide(findViewById(R.id.favIBtn))
            ViewUtils.makeInvisible(findViewById(R.id.contentSizeTView))
        }
    }

    private fun observeContentSize() {
        player?.bytesLoadedData?.observe(this, object : Observer<Long> {
            override fun onChanged(newSize: Long?) {
                // Null or zero bytes blanks the label instead of showing a formatted zero.
                if (newSize == null || newSize == 0L) {
                    findViewById<TextView>(R.id.contentSizeTView).text = ""
                } else {
                    findViewById<TextView>(R.id.contentSizeTView).text = Utils.formatSize(newSize)
                }
            }
        })
    }

    private fun setupViewPager() {
        val viewPager: ViewPager = findViewById(R.id.radiosViewPager)
        viewPager.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            // Runs once the pager has a measured size. It removes itself first so it fires once
            // per registration, and returning true lets this frame draw.
            override fun onPreDraw(): Boolean {
                findViewById<ViewPager>(R.id.radiosViewPager).viewTreeObserver.removeOnPreDrawListener(this)
                val height: Int = findViewById<ViewPager>(R.id.radiosViewPager).measuredHeight
                val width: Int = findViewById<ViewPager>(R.id.radiosViewPager).measuredWidth
                setupPager(width, height)

                return true
            }
        })

        val pager = findViewById<ViewPager>(R.id.radiosViewPager)
        pager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                if (position != currentPage) {
                    // Index the station list by page position; this throws if the player's list is
                    // null.
                    val radio = player!!.getRadioListValue()!![position]
                    player!!.playRadio(radio)
                }
                // Updated whether or not playback changed, so the next selection compares against
                // the page now shown.
                currentPage = position
            }
        })
    }

    private fun setupRecordAnimation() {
        // Linear 0 to 360 degrees over 1000 ms, restarting forever, gives one full turn of the
        // record button per second. RecordingObserver starts and stops it.
        val objectAnimator = ValueAnimator.ofFloat(0f, 360f)
        objectAnimator.duration = 1000
        objectAnimator.addUpdateListener { valueAnimator -> findViewById<ImageButton>(R.id.recordIBtn)?.rotation = valueAnimator.animatedValue as Float }
        objectAnimator.repeatMode = ValueAnimator.RESTART
        objectAnimator.repeatCount = ValueAnimator.INFINITE
        objectAnimator.interpolator = LinearInterpolator()

        player?.getRecordingState()?.observe(this, RecordingObserver(objectAnimator))

        // The countdown is observed only if a recorder exists when the screen is created.
        player?.getRecorderValue()?.remainingTime()?.observe(this, object : Observer<Int>{
            override fun onChanged(newValue: Int?) {
                // Zero or null hides the timer; any other value is shown through Utils.formatTime.
                if (newValue == null || newValue == 0) {
                    ViewUtils.hide(findViewById(R.id.timerTView))
                } else {
                    ViewUtils.show(findViewById(R.id.timerTView))
                    findViewById<TextView>(R.id.timerTView).setText(Utils.formatTime(newValue))
                }
            }
        })
    }

    override fun onBuffering() {
        findViewById<ProgressBar?>(R.id.loading)?.let { ViewUtils.show(it) }
        // Buffering shows the same pause icon as playing, so only the spinner tells the two states
        // apart.
        findViewById<ImageButton>(R.id.playIBtn).setImageResource(R.drawable.icn_player_pause)
    }

    override fun onPlaying() {
        findViewById<ProgressBar?>(R.id.loading)?.let { ViewUtils.hide(it) }
        findViewById<ImageButton>(R.id.playIBtn).setImageResource(R.drawable.icn_player_pause)
    }

    override fun onMetadataChanged(streamTitle: String) {
    // The trim drops spaces and control characters. A title of "  " counts as empty and falls back
    // to the station name.
    if (streamTitle.trim { it <= ' ' }.isEmpty()) {
            findViewById<TextView>(R.id.radioMetaDataTView).text =
                    player!!.getCurrentRadioValue()!!.name
        } else {
            findViewById<TextView>(R.id.radioMetaDataTView).text = streamTitle
        }
    }

    override fun onRadioChanged(radio: Radio?) {
        // showRadio returns early on null, so a null station leaves the screen unchanged.
        showRadio(radio)
    }

    override fun onPaused() {
        findViewById<ProgressBar?>(R.id.loading)?.let { ViewUtils.hide(it) }
        findViewById<ImageButton>(R.id.playIBtn).setImageResource(R.drawable.icn_player_play)
    }

    override fun onStopped() {
        findViewById<ProgressBar?>(R.id.loading)?.let { ViewUtils.hide(it) }
        findViewById<ImageButton>(R.id.playIBtn).setImageResource(R.drawable.icn_player_play)
    }

    private fun showVolumeDialog() {
        val frag = VolumeDialog();
        frag.show(supportFragmentManager, "VolumeDialog")
    }

    private fun onRecordTapped() {
        val recordCount = radioPreferences.recordCount()
        var recordLimit = radioPreferences.recordLimit()
        Log.i(TAG, "recordCount : $recordCount recordLimit: $recordLimit")
        // The check is strict: with a limit of 5, a count of 5 still records, while 6 shows the
        // dialog if RecordLimit.shouldShowLimit allows it.
        if (recordCount > recordLimit && RecordLimit.shouldShowLimit()) {
            showRecordLimitDialog()
        } else {
            player?.startRecordingIfNeeded()
        }
    }

    private fun showRecordLimitDialog() {
        val okTitle = baseActivity.getString(R.string.ok)
        val cancelTitle = baseActivity.getString(R.string.cancel)
        // Passed as the OK action; when it handles a message it unlocks recording. Cancel gets no
        // handler.
        val okHandler = Handler(object : Handler.Callback{
            override fun handleMessage(msg: Message?): Boolean {
                RecordLimit.unlock(this@PlayerActivity)
                return true
            }
        })

        DialogHelper.show(baseActivity, null, getString(R.string.record_more_msg), false, okTitle, okHandler, cancelTitle, null)

    }

    /**
     * Adding a favourite also puts the station in RecentStore; removing does not touch it. The
     * icon is redrawn from the new favourite state.
     */
    private fun toggleFavorite(radio: Radio) {
        if (favorites!!.isFavorite(radio.radioId)) {
            favorites!!.removeFavorite(radio.radioId)
        } else {
            favorites!!.addFavorite(radio.radioId)
            RecentStore.add(radio)
        }
        updateFavIcon(radio)

    }

    private fun updateFavIcon(radio: Radio) {
        if (favorites!!.isFavorite(radio.radioId)) {
            findViewById<ImageButton>(R.id.favIBtn).setImageResource(R.drawable.fav_added)
        } else {
            findViewById<ImageButton>(R.id.favIBtn).setImageResource(R.drawable.fav)
        }
    }

    private fun showShareDialog(radio: Radio) {
        ShareHelper.share(this, radio)
    }

    private fun showRadio(radio: Radio?) {
        if (radio == null) {
            return
        }
        findViewById<TextView>(R.id.radioNameTView).text = radio.name
        // Shows the pause icon while preparing as well as playing, which matches onBuffering.
        if (player!!.getIsPlaying() || player!!.getIsPreparingValue()) {
            findViewById<ImageButton>(R.id.playIBtn).setImageResource(R.drawable.icn_player_pause)
        } else {
            findViewById<ImageButton>(R.id.playIBtn).setImageResource(R.drawable.icn_player_play)
        }

        // currentPage is set before currentItem, so the onPageSelected this triggers sees the same
        // index and does not replay.
        currentPage = player!!.currentIndex()
        findViewById<ViewPager>(R.id.radiosViewPager).currentItem = currentPage

        updateFavIcon(player!!.getCurrentRadioValue()!!)
    }

    private fun setupPager(width: Int, height: Int) {
        val currentIndex = player!!.currentIndex()
        // The adapter keeps the first measured size it was built with. Later calls only pass new
        // sizes through setWidth and setHeight.
        if (pagerAdapter == null) {
            val viewPager = findViewById<ViewPager>(R.id.radiosViewPager)
            pagerAdapter = RadiosPagerAdapter(this, supportFragmentManager, viewPager, width, height)
            findViewById<ViewPager>(R.id.radiosViewPager).adapter = pagerAdapter
            findViewById<ViewPager>(R.id.radiosViewPager).currentItem = currentIndex
        }
        var handler: Handler = Handler()
        // Posting with zero delay runs the resize and notifyDataSetChanged after the current
        // pre-draw pass instead of during it.
        handler.postDelayed(Runnable {
            pagerAdapter!!.setWidth(width)
            pagerAdapter!!.setHeight(height)
            pagerAdapter!!.notifyDataSetChanged()
        }, 0)

        findViewById<ViewPager>(R.id.radiosViewPager).clipToPadding = false

        // Side padding lets neighbouring pages peek in around the centred page
        var margin = (width - height) / 2
        findViewById<ViewPager>(R.id.radiosViewPager).setPadding(margin, 0, margin, 0)
    }

    /**
     * Turns the recording LiveData into start and cancel calls on the rotation animator.
     */
    class RecordingObserver : Observer<Boolean> {

        private var animator: ValueAnimator? = null

        constructor(animator: ValueAnimator) {
            this.animator = animator
        }

        override fun onChanged(newRecordingState: Boolean?) {
            // Identity with true means a null state counts as not recording. Cancel leaves the
            // button at whatever angle it had reached.
            if (newRecordingState === true) {
                animator?.start()
            } else {
                animator?.cancel()
            }
        }
    }


}
