/*
 * Plays radio streams and recordings through one ExoPlayer and fans its state out to a UI
 * listener, adapters, home screen widgets, the media session and a foreground service. playRadio
 * is the main entry point. It stores the station as current, stops earlier playback, and resolves
 * playlist URLs on a background coroutine. It then loads the URI and requests audio focus. Player
 * state callbacks feed the flags isPreparing, shouldResume, isStopped and isReleased, which decide
 * whether an idle or stalled player restarts the stream. Network reads use
 * RecordingDataSourceFactory, which gets this object as a listener, so read bytes reach the
 * recorder and the byte counter.
 */
package unnamed

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.media.AudioAttributesCompat
import com.ixrora.radio.models.Radio
import com.ixrora.radio.player.PlayerService
import com.ixrora.radio.player.model.RecordingRadioItem
import com.ixrora.radio.widget.RadioWidget
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.Util
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URL
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the single player for the process, built lazily on the first getInstance call; clear()
 * releases its media player and drops the reference.
 */
class RadioPlayer(private val context: Context) : Player.EventListener, MetadataOutput, PlaybackControl, DataReadListener, TransferListener {

    companion object {

        /**
         * The stored player keeps the Context passed on the first getInstance call.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: RadioPlayer? = null

        /**
         * The context argument matters only when no instance exists yet; later calls return the
         * cached player unchanged.
         */
        fun getInstance(context: Context): RadioPlayer {
            if (instance == null) {
                instance = RadioPlayer(context)
            }
            return instance!!
        }

        /**
         * Only the ExoPlayer is released here; audio focus and listener notifications are not
         * touched, and the next getInstance builds a completely new player.
         */
        fun clear() {
            instance?.exoPlayer?.release()
            instance = null
        }
    }

    /**
     * Adapters told onPlayerChanged when the station changes; being a set, adding the same
     * listener twice keeps one entry.
     */
    private val adapterListeners = HashSet<AdapterListener>()

    /**
     * Latest ICY title from the stream; while empty, currentMetadata falls back to the radio
     * subtitle. playRadio clears it for each new station.
     */
    private var streamTitle = ""

    /**
     * Running byte total for observers; updated with postValue, so it can be set from a loader
     * thread.
     */
    val bytesLoadedData = MutableLiveData(0L)

    private val dataSourceFactory: DataSource.Factory

    /**
     * Set when the player reaches READY and cleared by playRadio; while true, a later IDLE or
     * BUFFERING state restarts the current station.
     */
    private var shouldResume = false

    private var radioList: List<Radio>?

    private val repository: RadioRepository

    /**
     * Job of the latest playlist resolution; stop() cancels it.
     */
    private var playJob: Job? = null

    /**
     * True while a stream is loading; pause() uses it to choose a full stop over an in-place
     * pause.
     */
    private var isPreparing = false

    /**
     * Set by stop() and cleared by playRadio; blocks resumeIfNeeded after an explicit stop.
     */
    private var isStopped = false

    /**
     * Set by release() and cleared by playRadio; it keeps updateMediaState from starting the
     * service and blocks resumeIfNeeded.
     */
    private var isReleased = false

    /**
     * Never reset, so it keeps counting across stations for the life of this instance.
     */
    private var bytesLoaded = 0L

    /**
     * Starts as the repository's last radio for the selected country and may be null.
     */
    private var currentRadio: Radio?

    private var playerConfig: FocusRequest

    /**
     * A single UI listener; setListener replaces any earlier one.
     */
    private var listener: PlayerListener? = null

    private var exoPlayer: SimpleExoPlayer

    private var recorder: RadioRecorder

    private var controller: AudioFocusHelper

    private val notifier: MediaSessionHelper

    /**
     * Order matters: dataSourceFactory must exist before the player builder uses it, and
     * controller must be assigned before createPlayerConfig reads it.
     */
    init {
        // Installs a process-wide cookie handler that accepts cookies only from the server that
        // set them, so stream HTTP requests keep their cookies.
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }

        // A URL handler factory can be set only once per JVM; setupUrlHandler ignores the error
        // when a later instance tries again.
        setupUrlHandler()

        val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
        dataSourceFactory = createDataSourceFactory(bandwidthMeter)

        repository = RadioRepository.getInstance(context)
        currentRadio = repository.getLastRadio(repository.getSelectedCountry())
        radioList = repository.getRadioList(repository.getSelectedCountry())

        val builder = SimpleExoPlayer.Builder(context)
        // Every media item is read through dataSourceFactory, so network reads pass through the
        // recording data source.
        builder.setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
        exoPlayer = builder.build()
        exoPlayer.addListener(this)
        exoPlayer.addMetadataOutput(this)
        notifier = MediaSessionHelper(context)
        controller = AudioFocusHelper(context)
        playerConfig = createPlayerConfig()
        recorder = RadioRecorder(context)
    }

    fun getRadioListValue() = radioList

    fun setRadioListValue(radioList: List<Radio>?) {
        this.radioList = radioList
    }

    fun getCurrentRadioValue() = currentRadio

    fun setCurrentRadioValue(radio: Radio?) {
        currentRadio = radio
    }

    fun getRecorderValue() = recorder

    fun getIsPreparingValue() = isPreparing

    /**
     * READY with playWhenReady only; buffering, paused or idle all count as not playing.
     */
    fun getIsPlaying() = exoPlayer.playbackState == Player.STATE_READY && exoPlayer.playWhenReady

    /**
     * Throws if the recorder's state LiveData holds no value.
     */
    fun getIsRecording() = getRecordingState().value!!

    /**
     * isReleased is set before stop() so the updateMediaState inside stop skips starting the
     * service; the ExoPlayer itself remains usable and playRadio clears the flag.
     */
    fun release() {

        isReleased = true

        stop()

        stopListener()

        controller.abandonAudioFocus(playerConfig)
    }

    /**
     * Recording stops first, then isStopped is set and any playlist job is cancelled before the
     * player stops, so a later IDLE callback finds isStopped true and does not restart.
     */
    fun stop() {

        setPreparing(false)

        recorder.stop()

        updateRecorder(true)

        isStopped = true

        if (playJob != null) {
            playJob!!.cancel()
        }

        exoPlayer.stop()

        notifyPaused()

        updateMediaState()
    }

    fun playNext() {

        // Wraps around: from the last item Next goes to index 0, and from index 0 Previous goes to
        // the last item. An empty list has nothing to play.
        if (radioList.isNullOrEmpty()) {
            return
        }

        // indexOfCurrent() returns 0 when there is no current radio or it is not in the list, so
        // Next then plays item 1 and Previous plays the last item.
        var index = indexOfCurrent()

        // Example: with 3 stations, index 1 becomes 2 and index 2 becomes 0.
        index = if (index == radioList!!.size - 1) {
            0
        } else {
            index + 1
        }

        playRadio(radioList!![index])
    }

    fun playPrevious() {
        if (radioList.isNullOrEmpty()) {
            return
        }

        var index = indexOfCurrent()

        // Example: with 3 stations, index 0 becomes 2 and index 2 becomes 1.
        index = if (index == 0) {
            radioList!!.size - 1
        } else {
            index - 1
        }

        playRadio(radioList!![index])
    }

    /**
     * Recordings pause and resume in place; live radio is stopped and reloaded instead.
     */
    fun click() {
        if (currentRadio is RecordingRadioItem) {
            toggleRecordingPlayback()
        } else {
            toggleRadioPlayback()
        }
    }

    fun toggleRadioPlayback() {
        if (getIsPlaying()) {
            stop()
        } else {
            playRadio(currentRadio)
        }
    }

    /**
     * A READY player is paused or resumed without losing its position; in any other state the
     * recording is loaded again through playRadio.
     */
    fun toggleRecordingPlayback() {
        if (exoPlayer.playbackState == Player.STATE_READY) {
            if (exoPlayer.playWhenReady) {
                exoPlayer.playWhenReady = false
                notifyPaused()
            } else {
                exoPlayer.playWhenReady = true
                notifyResumed()
            }
        } else {
            playRadio(currentRadio)
        }
    }

    /**
     * Installed as the JVM URL factory so URL accepts the icy scheme; returning null lets the
     * default handlers serve every other protocol.
     */
    private class IcyStreamHandlerFactory : URLStreamHandlerFactory {
        override fun createURLStreamHandler(protocol: String?): URLStreamHandler? {
            return if ("icy" == protocol) IcyStreamHandler() else null
        }
    }

    fun createHttpDataSourceFactory(): HttpDataSource.Factory {
        val userAgent = Util.getUserAgent(context, "streamplayer")
        // This object goes in two argument positions, matching its roles as DataReadListener and
        // TransferListener.
        return RecordingDataSourceFactory(this, userAgent, this)
    }

    fun getRecordingState(): MutableLiveData<Boolean> {
        return recorder.getRecordingState()
    }

    /**
     * Network URIs go through the recording HTTP factory, while DefaultDataSourceFactory reads
     * file, asset and content URIs with its own sources.
     */
    fun createDataSourceFactory(bandwidthMeter: DefaultBandwidthMeter): DataSource.Factory {
        return DefaultDataSourceFactory(context, bandwidthMeter, createHttpDataSourceFactory())
    }

    // Playlist (.pls) URLs are resolved to the stream URL in the background before playing
    private val resolveAndPlay = { radio: Radio ->
        if (radio.url.contains("pls")) {
            // Each resolve gets a fresh Job that replaces the stored one, so stop() can cancel
            // only the newest.
            playJob = Job()
            val coroutineScope = CoroutineScope(Dispatchers.Default + playJob!!)

            coroutineScope.launch {
                val url = PlaylistResolver.resolve(radio.url)

                // A null URL is reported as stopped; player and listener calls run on the main
                // thread.
                withContext(Dispatchers.Main) {
                    if (url == null) {
                        stopListener()
                    } else {
                        playUrl(url)
                    }
                }
            }
        } else {
            playUrl(radio.url)
        }
        Unit
    }

    /**
     * Same search as indexOfCurrent, but it requires a non-null list and current radio; returns 0
     * when nothing matches.
     */
    fun currentIndex(): Int {

        for (i in 0 until radioList!!.size) {
            val item = radioList!![i]
            if (item.radioId == currentRadio!!.radioId) {
                return i
            }
        }
        return 0
    }

    fun notifyAdapters() {
        adapterListeners.forEach {
            it.onPlayerChanged()
        }
    }

    /**
     * Matches by radioId rather than object identity, so a station from another copy of the list
     * is still found; the first match wins.
     */
    fun indexOfCurrent(): Int {

        if (currentRadio == null) {
            return 0
        }

        if (radioList != null) {

            for (i in 0 until radioList!!.size) {

                if (radioList!![i].radioId == currentRadio!!.radioId) {

                    return i
                }
            }
        }
        return 0
    }

    fun updateNotification() {
        // currentRadio must be non-null; the helper gets the radio, its current text and the fixed
        // value 3.
        notifier.updateMetadata(currentRadio!!, currentMetadata(), 3)
    }

    /**
     * The selected country must be non-null. If the radio is not in the new list, Next and
     * Previous work from index 0.
     */
    fun playRadioList(radioList: List<Radio>, radio: Radio) {

        this.radioList = radioList

        repository.saveRadioList(radioList, repository.getSelectedCountry()!!)

        playRadio(radio)

        logPlay(radio)
    }

    fun logPlay(radio: Radio?) {
        RadioAnalytics.logPlay(radio)
    }

    fun clearAdapterListeners() {
        adapterListeners.clear()
    }

    /**
     * Pushes the radio and title to every placed RadioWidget; with none placed the loop does
     * nothing.
     */
    fun updateWidgets(radio: Radio?, title: String?) {

        for (id in AppWidgetManager.getInstance(context.applicationContext).getAppWidgetIds(ComponentName(context.applicationContext, RadioWidget::class.java))) {
            RadioWidget.updateWidget(context.applicationContext, AppWidgetManager.getInstance(context.applicationContext), id, radio, title)
        }
    }

    fun setupUrlHandler() {
        try {
            URL.setURLStreamHandlerFactory(IcyStreamHandlerFactory())
        } catch (_: Throwable) {
        }
    }

    /**
     * Only setting the flag notifies the listener; clearing it sends nothing.
     */
    fun setPreparing(boolean: Boolean) {

        isPreparing = boolean

        if (boolean) {
            notifyBuffering()
        }
    }

    /**
     * Sends the current radio and text at once, so a newly attached listener starts in step.
     */
    fun setListener(listener: PlayerListener?) {
        this.listener = listener
        notifyListenerMetadata()
    }

    fun deregisterListener(adapterListener: AdapterListener) {
        adapterListeners.remove(adapterListener)
    }

    /**
     * Example: with streamTitle empty and a null subtitle this returns an empty string; once an
     * ICY title arrives it takes priority over the subtitle.
     */
    fun currentMetadata(): String = if (streamTitle.isEmpty()) currentRadio?.subtitle ?: "" else streamTitle

    fun notifyListenerMetadata() {
        listener?.onRadioChanged(currentRadio)
        listener?.onMetadataChanged(currentMetadata())
    }

    /**
     * Widgets are refreshed even after release; only the service start is skipped then.
     */
    fun updateMediaState() {

        updateWidgets(currentRadio, currentMetadata())

        if (isReleased) {
            return
        }

        Intent(context, PlayerService::class.java).apply {
            action = "com.ixrora.radio.notify"
            putExtra("radio", currentRadio)
            putExtra("metadata", currentMetadata())
            // Uses startForegroundService because a plain service start can be refused while the
            // app is in the background.
            ContextCompat.startForegroundService(context, this)
        }
    }

    fun notifyBuffering() {
        listener?.onBuffering()
    }

    /**
     * Called when a stream ends: a finished recording advances to the next item, while live radio
     * stays stopped.
     */
    fun skipIfRecording() {
        if (currentRadio is RecordingRadioItem) {
            playNext()
        }
    }

    fun notifyPaused() {
        listener?.onPaused()
        setState(2)
    }

    fun addAdapterListener(adapterListener: AdapterListener) {
        adapterListeners.add(adapterListener)
        // Notifies every registered adapter, not only the one just added.
        notifyAdapters()
    }

    /**
     * Replaces whatever was loaded and starts playing as soon as it is ready.
     */
    fun setMediaUri(uri: Uri) {
        exoPlayer.setMediaItem(MediaItem.fromUri(uri))
        exoPlayer.prepare()
        exoPlayer.play()
    }

    /**
     * Built once in init and reused, so requestAudioFocus and abandonAudioFocus use the same
     * request and listener.
     */
    fun createPlayerConfig(): FocusRequest {
        val attrs = AudioAttributesCompat.Builder().apply {
            setUsage(AudioAttributesCompat.USAGE_MEDIA)
            setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
        }.build()

        val builder = FocusRequest.Builder(1)
        builder.setOnAudioFocusChangeListener(controller.createFocusChangeListener(this))
        builder.setAudioAttributes(attrs)
        builder.setFocusGain(1)
        builder.setWillPauseWhenDucked(false)
        builder.setAcceptsDelayedFocusGain(false)
        return builder.build()
    }

    /**
     * Also resumes the recorder, so a paused recording continues with playback.
     */
    fun notifyResumed() {

        listener?.onPlaying()

        recorder.resume()
    }

    fun setState(state: Int) {
        notifier.setPlaybackState(state)
    }

    /**
     * A null radio does nothing. The new station is stored before stop(), and the flags stop()
     * sets are reset after it. Listeners and the repository see the station before its stream
     * starts, and audio focus is requested once loading has begun.
     */
    fun playRadio(radio: Radio?) {

        if (radio == null) {
            return
        }

        currentRadio = radio

        setPreparing(true)

        streamTitle = ""

        // Cleared so the BUFFERING state of this new load does not call playRadio again.
        shouldResume = false

        stop()

        isStopped = false

        isReleased = false

        notifyListenerMetadata()

        notifyAdapters()

        repository.saveLastRadio(radio, repository.getSelectedCountry()!!)

        PlayerEvents.onRadioStarted()

        recorder.reset()

        // For a playlist URL this returns before the stream is loaded, so the lines below run with
        // the player still empty.
        resolveAndPlay!!.invoke(radio)

        updateMediaState()

        controller.requestAudioFocus(playerConfig)

        updateNotification()

        repository.onRadioPlayed()
    }

    fun playUrl(url: String) {
        val uri = Uri.parse(url)
        setMediaUri(uri)
        notifyListenerMetadata()
    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    /**
     * While loading, playback always stops. A playing recording pauses in place, a recording that
     * is not playing is left alone, and live radio stops.
     */
    override fun pause() {

        if (isPreparing) {
            setPreparing(false)
            stop()
        } else {
            if (currentRadio is RecordingRadioItem) {
                if (exoPlayer.playbackState == Player.STATE_READY && exoPlayer.playWhenReady) {
                    exoPlayer.playWhenReady = false
                    notifyPaused()
                }
            } else {
                stop()
            }
        }
    }

    /**
     * Each branch sets the preparing flag and session state, and updateMediaState runs afterwards
     * for every state.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

        Log.i("radio_player", "playWhenReady : $playWhenReady, playbackState : $playbackState, playingRadio : ${currentRadio?.name}")

        when (playbackState) {
            // An idle player that had reached READY, for example after an error, restarts the
            // stream unless it was stopped or released.
            Player.STATE_IDLE -> {
                setPreparing(false)
                resumeIfNeeded()
                Log.i("radio_player", "idle")
            }
            Player.STATE_BUFFERING -> {
                setPreparing(true)
                setState(6)
                Log.i("radio_player", "buffering")
                // A stall after READY restarts the station through playRadio, which clears
                // shouldResume, so this happens once per READY.
                if (shouldResume) {
                    playRadio(currentRadio)
                }
            }
            Player.STATE_READY -> {
                setPreparing(false)
                // Marks that the stream has played, which enables the restart paths in IDLE and
                // BUFFERING.
                shouldResume = true
                if (playWhenReady) {
                    notifyResumed()
                    setState(3)
                } else {
                    setState(2)
                }
                Log.i("radio_player", "ready")
            }
            Player.STATE_ENDED -> {
                setPreparing(false)
                // An ended stream is reported as stopped, and a recording then moves on to the
                // next item.
                stopListener()
                skipIfRecording()
                Log.i("radio_player", "ended")
            }
            else -> {
                setPreparing(false)
                resumeIfNeeded()
                Log.i("radio_player", "default")
            }
        }

        updateMediaState()
    }

    override fun onDataRead(buffer: ByteArray, offset: Int, length: Int) {
        // Hands each chunk read through the recording data source to the recorder.
        recorder.write(buffer, offset, length)
    }

    override fun onPlayerError(error: ExoPlaybackException) {

        Log.i("radio_player", "error" + error.message)

        stopListener()

        currentRadio?.let { RadioAnalytics.logError(it) }
    }

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {

    }

    /**
     * Only ICY entries with a non-null title count, and titles containing StreamUrl are skipped.
     * Each accepted title replaces the last one and updates the listener, notification and
     * service.
     */
    override fun onMetadata(metadata: Metadata) {

        for (i in 0 until metadata.length()) {

            val entry = metadata.get(i)

            if (entry is IcyInfo) {

                val icyStringInfo = entry.title

                if (icyStringInfo != null) {

                    if (!icyStringInfo.contains("StreamUrl")) {

                        streamTitle = icyStringInfo

                        listener?.onMetadataChanged(currentMetadata())

                        updateNotification()

                        updateMediaState()
                    }
                }
            }
        }
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

    }

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, n: Int) {

        // n is the byte count of this transfer step; the total is posted rather than set, since
        // this can run off the main thread.
        bytesLoaded += n

        bytesLoadedData.postValue(bytesLoaded)
    }

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {

    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {

    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

    }

    override fun onSeekProcessed() {

    }

    override fun setVolume(volume: Float) {
        exoPlayer.volume = volume
    }

    override fun stopPlayback() {
        stop()
    }

    override fun isPlaybackActive(): Boolean {
        return getIsPlaying()
    }

    override fun togglePlayback() {
        click()
    }

    fun updateRecorder(b: Boolean) {
        // Passes the player's current playing state together with the caller's flag; stop() passes
        // true.
        recorder.updatePlayer(exoPlayer.isPlaying, b)
    }

    fun startRecordingIfNeeded() {

        // Starts recording only while no recording is running and audio is actually
        // playing; the state value must not be null.
        if (getIsRecording()) {
            return
        }

        if (getIsPlaying()) {
            // currentRadio must be non-null whenever audio is playing.
            recorder.start(currentRadio!!)
        }
    }

    /**
     * Reloads the current station's URL without playRadio's resets, so listeners and the
     * repository are untouched; currentRadio must be non-null once shouldResume is set.
     */
    fun resumeIfNeeded() {
        if (shouldResume && !isStopped && !isReleased) {
            resolveAndPlay(currentRadio!!)
        }
    }

    /**
     * Tells the listener playback stopped and passes 1 to the media session.
     */
    private fun stopListener() {
        listener?.onStopped()
        setState(1)
    }
}
