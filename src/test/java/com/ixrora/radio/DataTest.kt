/*
 * Robolectric tests for startup data and stored state: the default-country dialog, a saved country
 * missing from the data, the player restoring its last radio and list, and adding and editing My
 * radios. One StationServer serves streams for the whole class. After each test the player
 * singleton is released and cleared, so the next getInstance starts again from the stored
 * preferences.
 */
package com.ixrora.radio

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ixrora.radio.main.MainActivity
import com.ixrora.radio.models.Country
import com.ixrora.radio.myradios.AddRadioActivity
import com.ixrora.radio.myradios.MyRadiosFragment
import kotlinx.android.synthetic.main.activity_add_radio.*
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import station.StationServer
import unnamed.RadioData
import unnamed.RadioPlayer
import unnamed.RadioPreferences
import unnamed.RadioRepository

@RunWith(RobolectricTestRunner::class)
class DataTest {
    companion object {
        lateinit var server: StationServer
        @BeforeClass @JvmStatic fun startServer() { server = StationServer().apply { start() } }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = RadioPreferences.getInstance(app)

    private fun startMain() = launch(MainActivity::class.java).also { settle() }

    /**
     * Finds the country dialog by its text, or returns null when it was never shown.
     */
    private fun countryDialog() = ShadowDialog.getShownDialogs().firstOrNull { "Show the radios of United States?" in texts(it.window!!.decorView) }

    @After
    fun release() {
        closeAll()
        RadioPlayer.getInstance(app).release()
        // Dropping the singleton makes the next getInstance build a new player, which the restore
        // test relies on.
        RadioPlayer.clear()
    }

    @Test
    fun firstStartConfirmsTheDefaultCountry() {
        startMain()
        // Nothing is stored until the dialog is confirmed, and the positive button saves US.
        assertFalse(prefs.prefs.contains("country"))
        (countryDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(prefs.prefs.contains("country"))
        assertEquals("US", prefs.getSelectedCountry()!!.getId())
    }

    @Test
    fun dataWithoutAdStillAsksTheCountry() {
        // Reflection swaps RadioRepository's static data for one that keeps only countryRadio and
        // passes null for the second part. The finally block resets the field to null so later
        // tests load the data again.
        val data = RadioRepository::class.java.getDeclaredField("data").apply { isAccessible = true }
        data.set(null, RadioData(RadioRepository.radioData(app)!!.countryRadio, null))
        try {
            startMain()
            assertTrue(countryDialog()!!.isShowing)
        } finally {
            data.set(null, null)
        }
    }

    @Test
    fun savedCountryMissingFromTheDataStartsWithoutDialog() {
        // XX is not in the data, yet start must neither ask again nor finish.
        prefs.setSelectedCountry(Country("XX"))
        val main = startMain().get()
        assertNull(countryDialog())
        assertFalse(main.isFinishing)
    }

    @Test
    fun playerRestoresTheLastRadioAndListOfTheSelectedCountry() {
        val list = RadioRepository.getInstance(app).countryRadios()
        RadioPlayer.getInstance(app).playRadioList(list, list[1])
        // Releasing here acts as a restart: the new player restores list[1] and the full list in
        // the same order.
        release()
        val player = RadioPlayer.getInstance(app)
        assertEquals(list[1].radioId, player.getCurrentRadioValue()!!.radioId)
        assertEquals(list.map { it.radioId }, player.getRadioListValue()!!.map { it.radioId })
        // Once another country is selected, a restart restores no radio.
        prefs.setSelectedCountry(Country("DE"))
        release()
        assertNull(RadioPlayer.getInstance(app).getCurrentRadioValue())
    }

    /**
     * Fills in the add screen. With play set, it first waits until the URL actually plays, since
     * saving requires that.
     */
    private fun save(extra: Intent? = null, name: String, url: String, play: Boolean): AddRadioActivity {
        val add = launch(AddRadioActivity::class.java, extra).get()
        add.radioNameEText.setText(name)
        add.radioUrlEText.setText(url)
        if (play) {
            add.playBtn.performClick()
            waitUntil { RadioPlayer.getInstance(app).getIsPlaying() }
        }
        add.addBtn.performClick()
        return add
    }

    @Test
    fun myRadiosAreSavedOnlyAfterPlayingThenListed() {
        val controller = startMain()
        val main = controller.get()
        // Page 2 is My radios, which is empty at first.
        main.radioVPager.currentItem = 2
        settle()
        val myRadios = main.supportFragmentManager.fragments.first { it is MyRadiosFragment }.view!!
        assertEquals(View.VISIBLE, myRadios.findViewById<View>(R.id.noRadioAddedTView).visibility)

        // An empty name is rejected first. A name without a prior play is rejected with
        // url_not_played, and nothing is stored.
        save(name = "", url = "http://localhost:8765/stream", play = false)
        assertEquals(app.getString(R.string.missing_radio_info_msg), ShadowToast.getTextOfLatestToast())
        save(name = "Mine", url = "http://localhost:8765/stream", play = false)
        assertEquals(app.getString(R.string.url_not_played), ShadowToast.getTextOfLatestToast())
        assertTrue(RadioRepository.getInstance(app).allRadios.isEmpty())

        // After playing, saving finishes the screen, stores exactly one radio and makes it the
        // current one.
        assertTrue(save(name = "Mine", url = "http://localhost:8765/stream", play = true).isFinishing)
        val saved = RadioRepository.getInstance(app).allRadios.single()
        assertEquals("Mine", RadioPlayer.getInstance(app).getCurrentRadioValue()!!.name)
        // Opening the add screen with the saved radio under com.myradio.args edits that same id
        // instead of adding a new one.
        save(Intent(app, AddRadioActivity::class.java).putExtra("com.myradio.args", saved), "Mine 2", saved.url, true)
        assertEquals("Mine 2", RadioRepository.getInstance(app).getRadio(saved.radioId)!!.name)

        // Pausing and resuming refreshes the list shown in the fragment.
        controller.pause().resume()
        settle()
        assertEquals(listOf("Mine 2"), texts(myRadios.findViewById<RecyclerView>(R.id.radioRView)))
        assertEquals(View.GONE, myRadios.findViewById<View>(R.id.noRadioAddedTView).visibility)
    }
}
