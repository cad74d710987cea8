/*
 * Robolectric tests of the full player screen against a local StationServer shared by the whole
 * class. Before each test the player starts a three-station list at Station 1, all on the same
 * stream, and PlayerActivity opens only once playback is running. Afterwards the player is
 * released and its singleton cleared. The helpers read views by id, and shows(n) means playback is
 * running with Station n's name displayed.
 */
package com.ixrora.radio

import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.ixrora.radio.inapp.PremiumActivity
import com.ixrora.radio.models.Radio
import com.ixrora.radio.player.PlayerActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import station.StationServer
import unnamed.*

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    companion object {
        val server = StationServer()
        @BeforeClass @JvmStatic fun startServer() = server.start()
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val player = RadioPlayer.getInstance(app)
    private val radios = (1L..3).map { Radio(it, "Station $it", "http://localhost:8765/stream") }
    private lateinit var activity: PlayerActivity

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int) = view<View>(id).performClick()
    private fun shows(n: Int) = player.getIsPlaying() && text(R.id.radioNameTView) == "Station $n"

    @Before fun open() {
        // The server's stream title feeds the metadata line.
        server.title = "Night Drive"
        player.playRadioList(radios, radios[0])
        waitUntil { player.getIsPlaying() }
        activity = launch(PlayerActivity::class.java).get()
    }

    @After fun release() { closeAll(); player.release(); RadioPlayer.clear() }

    @Test fun controlsChangeRadioAndShowStreamTitle() {
        waitUntil { shows(1) && text(R.id.radioMetaDataTView) == "Night Drive" }
        // A blank title makes the screen fall back to the station name.
        server.title = " "
        waitUntil { text(R.id.radioMetaDataTView) == "Station 1" }
        click(R.id.nextIBtn)
        waitUntil { shows(2) }
        // Previous wraps around: two steps back from Station 2 reach Station 3.
        click(R.id.prevIBtn); click(R.id.prevIBtn)
        waitUntil { shows(3) }
        // Play toggles: the first tap pauses at once, and a second tap resumes the same station.
        click(R.id.playIBtn)
        assertFalse(player.getIsPlaying())
        click(R.id.playIBtn)
        waitUntil { shows(3) }
    }

    @Test fun swipingThePagerPlaysThatRadio() {
        val pager = view<ViewPager>(R.id.radiosViewPager)
        // Dragging needs all three pages in the adapter first.
        waitUntil { pager.adapter?.count == 3 }
        pager.beginFakeDrag()
        // Dragging left by 80% of the page's content width moves to the next page, which plays
        // Station 2.
        pager.fakeDragBy(-0.8f * (pager.width - pager.paddingLeft - pager.paddingRight))
        pager.endFakeDrag()
        waitUntil { shows(2) }
    }

    @Test fun favouriteTogglesAndShowsIcon() {
        val fav = view<ImageButton>(R.id.favIBtn)
        fav.performClick()
        assertTrue(Favorites.get(app).isFavorite(1))
        // The playing radio is also first in RecentStore.
        assertEquals(radios[0], RecentStore.radios.first())
        // The icon follows the favourite state.
        assertEquals(R.drawable.fav_added, shadowOf(fav.drawable).createdFromResId)
        fav.performClick()
        assertFalse(Favorites.get(app).isFavorite(1))
        assertEquals(R.drawable.fav, shadowOf(fav.drawable).createdFromResId)
    }

    @Test fun shareSendsNameAndUrlAndVolumeDialogSetsVolume() {
        click(R.id.shareIBtn)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the name, a space, then the URL.
        assertEquals("Station 1 http://localhost:8765/stream", send.getStringExtra(Intent.EXTRA_TEXT))
        click(R.id.volumeIBtn)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Setting the progress in code writes the volume straight away.
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<SeekBar>().first().progress = 2
        assertEquals(2, app.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun holdOnRecordStartsAndStopsRecordingWithinLimit() {
        val record = view<View>(R.id.recordIBtn)
        // A plain tap does not record. Only a hold toggles recording and the timer.
        record.performClick()
        record.performLongClick()
        assertTrue(player.getIsRecording())
        assertEquals(View.VISIBLE, view<View>(R.id.timerTView).visibility)
        record.performLongClick()
        assertFalse(player.getIsRecording())
        assertEquals(View.GONE, view<View>(R.id.timerTView).visibility)
        // A stored count of 4 records is enough for the next hold to be refused, and commit writes
        // it before that hold.
        RadioPreferences.getInstance(app).prefs.edit().putInt("records", 4).commit()
        record.performLongClick()
        assertFalse(player.getIsRecording())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.record_more_msg), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming the limit dialog opens PremiumActivity, which can arrive later, so the test
        // waits for it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(PremiumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun showsLoadedSizeAndBackCloses() {
        waitUntil { text(R.id.contentSizeTView).isNotEmpty() }
        // The size line shows Utils.formatSize of the bytes loaded so far.
        assertEquals(Utils.formatSize(player.bytesLoadedData.value!!), text(R.id.contentSizeTView))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
