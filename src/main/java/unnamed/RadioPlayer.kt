package unnamed

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.media.AudioAttributesCompat
import com.ixrora.radio.models.Radio
import com.ixrora.radio.player.PlayerService
import com.ixrora.radio.player.model.RecordingRadioItem
import com.ixrora.radio.widget.RadioWidget
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.upstream.HttpDataSource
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
 * only drops the reference and releases nothing.
 */
class RadioPlayer(private val context: Context) : ab0.a, bk0, PlaybackControl, DataReadListener, lr0 {

    companion object {

        /**
         * The stored Context is kept for the life of the process, so callers should pass one that
         * outlives any screen.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: RadioPlayer? = null

        fun getInstance(context: Context): RadioPlayer {
            if (instance == null) {
                instance = RadioPlayer(context)
            }
            return instance!!
        }

        fun clear() {
            instance = null
        }
    }

    private val adapterListeners = HashSet<AdapterListener>()

    private var streamTitle = ""

    val bytesLoadedData = se(0L)

    private val dataSourceFactory: wq0.a

    private var shouldResume = false

    private var radioList: List<Radio>?

    private val repository: RadioRepository

    private var playJob: Job? = null

    private var isPreparing = false

    private var isStopped = false

    private var isReleased = false

    private var bytesLoaded = 0L

    private var currentRadio: Radio?

    private var playerConfig: FocusRequest

    private var listener: PlayerListener? = null

    private var exoPlayer: kb0

    private var recorder: RadioRecorder

    private var controller: AudioFocusHelper

    private val notifier: MediaSessionHelper

    init {
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        // A fresh CookieManager is never the same object as the current default, so this always
        // replaces the process-wide cookie handler.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }

        // Must run before any icy URL is opened; the handler factory can be set only once per JVM,
        // so a second instance simply keeps the first one.
        setupUrlHandler()

        val bandwidthMeter = ar0.b(context).a()
        dataSourceFactory = createDataSourceFactory(bandwidthMeter)

        repository = RadioRepository.getInstance(context)
        currentRadio = repository.getLastRadio(repository.getSelectedCountry())
        radioList = repository.getRadioList(repository.getSelectedCountry())

        val builder = kb0.b(context)
        builder.a(ml0(dataSourceFactory))
        exoPlayer = builder.a()
        // The casts pick which listener overload of a() each registration uses; this object serves
        // both roles.
        exoPlayer.a(this as ab0.a)
        exoPlayer.a(this as bk0)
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
     * Playing means the player is in state 3 with play-when-ready set; ready but paused counts as
     * not playing.
     */
    fun getIsPlaying() = exoPlayer.n() == 3 && exoPlayer.m()

    fun getIsRecordingStopped() = getRecordingState().a()!!

    fun release() {

        isReleased = true

        stop()

        stopListener()

        controller.abandonAudioFocus(playerConfig)
    }

    fun stop() {

        setPreparing(false)

        recorder.stop()

        updateRecorder(true)

        isStopped = true

        // Cancels a playlist lookup still running so its late result cannot start an old station.
        if (playJob != null) {
            playJob!!.cancel()
        }

        exoPlayer.k()

        notifyPaused()

        updateMediaState()
    }

    fun playNext() {

        // Wraps around: from the last item Next goes to index 0, and from index 0 Previous goes to
        // the last item.
        if (radioList == null) {
            return
        }

        // currentIndex() returns 0 when the current radio is not in the list, so Next then plays
        // item 1 and Previous plays the last item.
        var index = currentIndex()

        index = if (index == radioList!!.size - 1) {
            0
        } else {
            index + 1
        }

        playRadio(radioList!![index])
    }

    fun playPrevious() {
        if (radioList == null) {
            return
        }

        var index = currentIndex()

        index = if (index == 0) {
            radioList!!.size - 1
        } else {
            index - 1
        }

        playRadio(radioList!![index])
    }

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

    fun toggleRecordingPlayback() {
        // Recordings pause and resume in place while the player is ready; in any other state the
        // item is restarted from scratch.
        if (exoPlayer.n() == 3) {
            if (exoPlayer.m()) {
                exoPlayer.b(false)
                notifyPaused()
            } else {
                exoPlayer.b(true)
                notifyResumed()
            }
        } else {
            playRadio(currentRadio)
        }
    }

    private class IcyStreamHandlerFactory : URLStreamHandlerFactory {
        override fun createURLStreamHandler(protocol: String?): URLStreamHandler? {
            return if ("icy" == protocol) IcyStreamHandler() else null
        }
    }

    fun createHttpDataSourceFactory(): HttpDataSource.b {
        val userAgent = rs0.a(context, "streamplayer")
        return RecordingDataSourceFactory(this, userAgent, this as lr0)
    }

    fun getRecordingState(): se<Boolean> {
        return recorder.getRecordingState()
    }

    fun createDataSourceFactory(bandwidthMeter: ar0): wq0.a {
        return cr0(context, bandwidthMeter, createHttpDataSourceFactory())
    }

    // Playlist (.pls) URLs are resolved to the stream URL in the background before playing
    private val resolveAndPlay = { radio: Radio ->
        if (radio.url.contains("pls")) {
            // Each playlist lookup gets a fresh Job so that stop() cancels only this lookup.
            playJob = Job()
            val coroutineScope = CoroutineScope(Dispatchers.Default + playJob!!)

            coroutineScope.launch {
                val url = PlaylistResolver.resolve(radio.url)

                // Back on the main thread before the player is touched; a lookup that yields no
                // URL reports the player as stopped.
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

    fun currentIndex(): Int {

        // Throws if the list or current radio is null; indexOfCurrent() is the null-tolerant form.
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
        notifier.updateMetadata(currentRadio!!, currentMetadata(), 3)
    }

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

    fun updateWidgets(radio: Radio?, title: String?) {

        for (id in AppWidgetManager.getInstance(context.applicationContext).getAppWidgetIds(ComponentName(context.applicationContext, RadioWidget::class.java))) {
            RadioWidget.updateWidget(context.applicationContext, AppWidgetManager.getInstance(context.applicationContext), id, radio, title)
        }
    }

    fun setupUrlHandler() {
        try {
            // Throws when a factory is already installed, for example when clear() leads to a
            // second instance; that error is ignored on purpose.
            URL.setURLStreamHandlerFactory(IcyStreamHandlerFactory())
        } catch (_: Throwable) {
        }
    }

    fun setPreparing(boolean: Boolean) {

        isPreparing = boolean

        if (boolean) {
            notifyBuffering()
        }
    }

    fun setListener(listener: PlayerListener?) {
        this.listener = listener
        notifyListenerMetadata()
    }

    fun deregisterListener(adapterListener: AdapterListener) {
        adapterListeners.remove(adapterListener)
    }

    fun currentMetadata(): String = if (streamTitle.isEmpty()) currentRadio?.subtitle ?: "" else streamTitle

    fun notifyListenerMetadata() {
        listener?.onRadioChanged(currentRadio)
        listener?.onMetadataChanged(currentMetadata())
    }

    fun updateMediaState() {

        updateWidgets(currentRadio, currentMetadata())

        // Widgets are refreshed even after release, but the service is not sent a notify intent.
        if (isReleased) {
            return
        }

        Intent(context, PlayerService::class.java).apply {
            action = "com.ixrora.radio.notify"
            putExtra("radio", currentRadio)
            putExtra("metadata", currentMetadata())
            m8.a(context, this)
        }
    }

    fun notifyBuffering() {
        listener?.onBuffering()
    }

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
        notifyAdapters()
    }

    fun setMediaUri(uri: Uri) {
        exoPlayer.a(qa0.a(uri))
        exoPlayer.q()
        exoPlayer.j()
    }

    fun createPlayerConfig(): FocusRequest {
        val attrs = AudioAttributesCompat.a().apply {
            c(1)
            a(2)
        }.a()

        val builder = FocusRequest.Builder(1)
        builder.setOnAudioFocusChangeListener(controller.createFocusChangeListener(this))
        builder.setAudioAttributes(attrs)
        builder.setFocusGain(1)
        builder.setWillPauseWhenDucked(false)
        builder.setAcceptsDelayedFocusGain(false)
        return builder.build()
    }

    fun notifyResumed() {

        listener?.onPlaying()

        recorder.resume()
    }

    fun setState(state: Int) {
        notifier.setPlaybackState(state)
    }

    fun playRadio(radio: Radio?) {

        if (radio == null) {
            return
        }

        // The radio and preparing flag are set before stop(), and stop() clears preparing again,
        // so listeners see buffering and then paused before playback starts.
        currentRadio = radio

        setPreparing(true)

        streamTitle = ""

        shouldResume = false

        stop()

        // stop() sets isStopped, so it is reset here or resumeIfNeeded() would never restart this
        // station.
        isStopped = false

        isReleased = false

        notifyListenerMetadata()

        notifyAdapters()

        repository.saveLastRadio(radio, repository.getSelectedCountry()!!)

        PlayerEvents.onRadioStarted()

        recorder.reset()

        // Station URLs containing "pls" go through the background lookup; all others are played
        // directly.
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

    override fun b(boolean: Boolean) {

    }

    override fun c(n: Int) {

    }

    override fun pause() {

        // Pausing while still preparing drops the pending start. Only recordings really pause;
        // live radio is stopped.
        if (isPreparing) {
            setPreparing(false)
            stop()
        } else {
            if (currentRadio is RecordingRadioItem) {
                if (exoPlayer.n() == 3 && exoPlayer.m()) {
                    exoPlayer.b(false)
                    notifyPaused()
                }
            } else {
                stop()
            }
        }
    }

    override fun a(playWhenReady: Boolean, playbackState: Int) {

        Log.i("radio_player", "playWhenReady : $playWhenReady, playbackState : $playbackState, playingRadio : ${currentRadio?.name}")

        when (playbackState) {
            1 -> {
                setPreparing(false)
                resumeIfNeeded()
                Log.i("radio_player", "idle")
            }
            // shouldResume is set once the stream has reached ready. Falling back to buffering
            // after that restarts the station from scratch.
            2 -> {
                setPreparing(true)
                setState(6)
                Log.i("radio_player", "buffering")
                if (shouldResume) {
                    playRadio(currentRadio)
                }
            }
            3 -> {
                setPreparing(false)
                // Marks the stream as having played once, which enables the restarts in the
                // buffering, idle and default states.
                shouldResume = true
                notifyResumed()
                if (playWhenReady) {
                    setState(3)
                } else {
                    setState(2)
                }
                Log.i("radio_player", "ready")
            }
            // At stream end a recording moves on to the next list item; live radio only reports
            // stopped.
            4 -> {
                setPreparing(false)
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
        recorder.write(buffer, offset, length)
    }

    override fun a(error: ExoPlaybackException) {

        Log.i("radio_player", "error" + error.message)

        stopListener()

        currentRadio?.let { RadioAnalytics.logError(it) }
    }

    override fun a(timeline: mb0, manifest: Any?, reason: Int) {

    }

    override fun a(metadata: Metadata) {

        for (i in 0 until metadata.length()) {

            val entry = metadata.get(i)

            if (entry is IcyInfo) {

                val icyInfo = entry as IcyInfo

                val icyStringInfo = icyInfo.g

                if (icyStringInfo != null) {

                    // ICY text that mentions StreamUrl is skipped; any other text becomes the
                    // stream title shown in place of the subtitle.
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

    override fun a(trackGroups: TrackGroupArray, trackSelections: jq0) {

    }

    override fun a(source: wq0, dataSpec: yq0, e: Boolean, n: Int) {

        // Running total that stop() and playRadio() never reset, so the count covers every stream
        // played by this instance.
        bytesLoaded += n

        bytesLoadedData.a(bytesLoaded)
    }

    override fun a(source: wq0, dataSpec: yq0, e: Boolean) {

    }

    override fun b(source: wq0, dataSpec: yq0, e: Boolean) {

    }

    override fun c(source: wq0, dataSpec: yq0, e: Boolean) {

    }

    override fun a(playbackParameters: ya0) {

    }

    override fun b() {

    }

    override fun setVolume(volume: Float) {
        exoPlayer.a(volume)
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
        recorder.updatePlayer(exoPlayer.b(), b)
    }

    fun startRecordingIfNeeded() {

        // Starts recording only while recording is not marked stopped and audio is actually
        // playing; the state value must not be null.
        if (getIsRecordingStopped()) {
            return
        }

        if (getIsPlaying()) {
            recorder.start(currentRadio!!)
        }
    }

    fun resumeIfNeeded() {
        // Restarts the same station without the setup in playRadio(); it is skipped after an
        // explicit stop or release.
        if (shouldResume && !isStopped && !isReleased) {
            resolveAndPlay(currentRadio!!)
        }
    }

    private fun stopListener() {
        listener?.onStopped()
        setState(1)
    }
}
