/*
 * Robolectric tests that run the shared RadioPlayer against a local StationServer. The server is
 * started once for the whole class, and every radio() URL points at it on port 8765. Each test
 * attaches a listener that records the player's state events in order and keeps the last stream
 * title. It then waits with waitUntil for the player's background threads. After each test the
 * player is released and RadioPlayer.clear() is called, so no test inherits the previous one's
 * player state. Further tests drive audio focus, the sleep timer's broadcasts, recording, and the
 * notification and widget shown for the playing radio.
 */
package com.ixrora.radio

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Looper
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixrora.radio.models.Radio
import com.ixrora.radio.player.PlayerService
import com.ixrora.radio.player.model.RecordingRadioItem
import com.ixrora.radio.widget.RadioWidget
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import station.StationServer
import unnamed.AudioFocusHelper
import unnamed.PlaybackControl
import unnamed.PlayerListener
import unnamed.RadioPlayer
import unnamed.RadioPreferences
import unnamed.SleepTimer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    companion object {
        lateinit var server: StationServer
        /**
         * The tests compare the stream title they receive against this server title.
         */
        @BeforeClass @JvmStatic fun startServer() { server = StationServer().apply { title = "Night Drive"; start() } }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val player = RadioPlayer.getInstance(app)
    private val events = ArrayList<String>()
    private var title = ""

    private val listener = object : PlayerListener {
        override fun onRadioChanged(radio: Radio?) {}
        override fun onMetadataChanged(streamTitle: String) { title = streamTitle }
        override fun onBuffering() { events += "buffering" }
        override fun onPaused() { events += "paused" }
        override fun onPlaying() { events += "playing" }
        override fun onStopped() { events += "stopped" }
    }

    /**
     * The id also gives the station's display name, which the notification and widget checks use.
     * The path picks the server context: the MP3 stream, a playlist pointing at it, or a playlist
     * with no entries.
     */
    private fun radio(id: Long, path: String = "stream") = Radio(id, "Station $id", "http://localhost:8765/$path")

    private fun play(radio: Radio) {
        player.setListener(listener)
        player.playRadio(radio)
        // play returns only once the player reports playing; otherwise waitUntil fails with "timed
        // out" after 20 seconds.
        waitUntil { player.getIsPlaying() }
    }

    @After
    fun release() {
        // Releasing alone is not enough: clear() is also called so the next test's getInstance
        // does not reuse this player.
        player.release()
        RadioPlayer.clear()
    }

    @Test
    fun playsStationByUrlWithStreamTitle() {
        play(radio(1))
        // Requires that buffering was reported before playing.
        assertTrue(events.indexOf("buffering") < events.indexOf("playing"))
        // The server sends the title only when the player asks for ICY metadata, after each 8192
        // audio bytes. The !! fails the test if bytesLoadedData has no value yet.
        waitUntil { title == "Night Drive" && player.bytesLoadedData.value!! > 0 }
        player.stop()
        assertFalse(player.getIsPlaying())
        // The test expects stop() to end in "paused", not "stopped".
        assertEquals("paused", events.last())
    }

    @Test
    fun playsPlaylistAndStopsOnEmptyOne() {
        play(radio(2, "stream.pls"))
        // Switching to a playlist with NumberOfEntries=0 is expected to end playback with a
        // "stopped" event.
        player.playRadio(radio(3, "empty.pls"))
        waitUntil { events.last() == "stopped" }
        assertFalse(player.getIsPlaying())
    }

    @Test
    fun nextAndPreviousWrapAround() {
        val list = listOf(radio(1), radio(2), radio(3))
        player.setRadioListValue(list)
        player.setCurrentRadioValue(list[2])
        // Traced: the current item is list[2], so next wraps to list[0], and previous from list[0]
        // wraps back to list[2].
        player.playNext()
        assertEquals(list[0], player.getCurrentRadioValue())
        player.playPrevious()
        assertEquals(list[2], player.getCurrentRadioValue())
        // With the current radio cleared, next is expected to land on list[1].
        player.setCurrentRadioValue(null)
        player.playNext()
        assertEquals(list[1], player.getCurrentRadioValue())
        // With an empty list, neither next nor previous may change the current radio; it stays
        // list[1].
        player.setRadioListValue(emptyList())
        player.playNext()
        player.playPrevious()
        assertEquals(list[1], player.getCurrentRadioValue())
    }

    @Test
    fun recordingPausesAndResumesInPlace() {
        play(RecordingRadioItem().apply { radioId = 9; url = "http://localhost:8765/stream" })
        // Events before the click are skipped, so only the click's own effects are compared.
        val before = events.size
        player.click()
        // This is about one second: 20 rounds of 50 ms looper time plus a 20 ms sleep. It gives
        // any extra event time to arrive, so the check below can require "paused" alone.
        settle()
        assertFalse(player.getIsPlaying())
        assertEquals(listOf("paused"), events.drop(before))
        player.click()
        waitUntil { player.getIsPlaying() }
        assertEquals("playing", events.last())
    }

    @Test
    fun notificationAndWidgetShowTheRadio() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The widget is created before playback, so the player's updates have a widget to reach.
        val id = widgets.createWidget(RadioWidget::class.java, R.layout.widget)
        play(radio(1))
        waitUntil { title == "Night Drive" }
        // Drains every recorded service start (nextStartedService gives null at the end) and keeps
        // the last "notify" intent. last throws if there is none.
        val intent = generateSequence { shadowOf(app).nextStartedService }.last { it.action == "com.ixrora.radio.notify" }
        // Runs that intent through a real PlayerService so it posts its foreground notification.
        // Its title and text extras are read below.
        val service = Robolectric.buildService(PlayerService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Station 1", notification.extras.getString("android.title"))
        assertEquals("Night Drive", notification.extras.getString("android.text"))
        val widget = widgets.getViewFor(id)
        assertEquals("Station 1", widget.findViewById<TextView>(R.id.widgetName).text.toString())
        assertEquals("Night Drive", widget.findViewById<TextView>(R.id.widgetTitle).text.toString())
        // Sending the first action only records a service start in Robolectric. That start is
        // handed to onStartCommand by hand, and it must pause playback.
        notification.actions[0].actionIntent.send()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertFalse(player.getIsPlaying())
    }

    @Test
    fun recordsTheStreamWhilePlaying() {
        play(radio(1))
        player.startRecordingIfNeeded()
        assertTrue(player.getIsRecording())
        waitUntil { player.getRecorderValue().remainingTime().value!! < 3600 }
        player.getRecorderValue().stop()
        assertFalse(player.getIsRecording())
        // single() fails unless exactly one recording file exists.
        val file = File(app.getExternalFilesDir(null), "recordings").listFiles()!!.single()
        assertTrue(file.length() > 0)
        assertEquals(1, RadioPreferences.getInstance(app).recordCount())
    }

    @Test
    fun audioFocusLossPausesAndDuckLowersVolume() {
        val calls = ArrayList<String>()
        val control = object : PlaybackControl {
            override fun pause() { calls += "pause" }
            override fun setVolume(volume: Float) { calls += "volume $volume" }
            override fun stopPlayback() {}
            override fun isPlaybackActive() = true
            override fun togglePlayback() { calls += "toggle" }
        }
        // The helper's listener is tested against a fake control, so only the calls it makes are
        // checked.
        val focus = AudioFocusHelper(app).createFocusChangeListener(control)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // Expected order: a duck lowers the volume to 0.2, a transient loss pauses, and a regain
        // restores 1.0 and then toggles playback.
        assertEquals(listOf("volume 0.2", "pause", "volume 1.0", "toggle"), calls)
        play(radio(1))
        // This is the focus request the player made when it started. A permanent loss must stop
        // it.
        shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
            .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(player.getIsPlaying())
    }

    @Test
    fun sleepTimerBroadcastsRemainingTime() {
        val timer = SleepTimer.getInstance(app)
        var ticks = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { ticks++ }
        }, IntentFilter("sleepmode"))
        // The timer announces each tick with the local "sleepmode" broadcast counted above.
        timer.start(10_000)
        waitUntil { ticks >= 2 }
        assertTrue(timer.remainingMillis < 10_000)
        timer.stop()
        assertFalse(timer.isRunning)
        // Stopping is expected to send one more broadcast.
        waitUntil { ticks >= 3 }
        // A double start followed by one stop must leave nothing ticking. The first two idle
        // seconds let a final broadcast land, and the next three must add none.
        timer.start(10_000)
        timer.start(10_000)
        timer.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val afterStop = ticks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(afterStop, ticks)
    }
}
