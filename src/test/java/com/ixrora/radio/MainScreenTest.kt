/*
 * Robolectric tests of the main screen's menu, tabs, lists and dialogs. Each start launches
 * MainActivity and lets it settle, and the controllers are kept so the latest one can be paused
 * and resumed. Every test ends by closing them and stopping the sleep timer and the player. Menu
 * items are clicked by index, and next checks which activity an item started before launching it
 * with that same intent.
 */
package com.ixrora.radio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrora.radio.favorite.EditFavoriteRadioActivity
import com.ixrora.radio.favorite.FavoriteFragment
import com.ixrora.radio.inapp.PremiumActivity
import com.ixrora.radio.main.MainActivity
import com.ixrora.radio.main.MiniPlayerFragment
import com.ixrora.radio.player.PlayerActivity
import com.ixrora.radio.player.PlayerService
import com.ixrora.radio.search.SearchActivity
import com.yalantis.ucrop.UCropActivity
import java.io.File
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.ConsentManager
import unnamed.ConsentStatus
import unnamed.Favorites
import unnamed.RadioListFragment
import unnamed.RadioPlayer
import unnamed.RadioPreferences
import unnamed.RecordLimit
import unnamed.SleepTimer
import unnamed.Utils

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = RadioPreferences.getInstance(app)
    private val started = ArrayList<ActivityController<MainActivity>>()
    /**
     * This is always the most recently started controller, and it fails if none was started.
     */
    private val controller get() = started.last()

    private fun start(intent: Intent? = null): MainActivity {
        started += launch(MainActivity::class.java, intent)
        settle()
        return controller.get()
    }

    private fun rows(list: View?) = (list as RecyclerView).let { texts(it) }

    /**
     * Matches the exact class, so subclasses of RadioListFragment are not picked.
     */
    private fun countryRows(a: MainActivity) = rows(a.supportFragmentManager.fragments.first { it.javaClass == RadioListFragment::class.java }.view)

    /**
     * Takes the next started intent, so each call consumes it, and asserts the target class before
     * launching it.
     */
    private inline fun <reified T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component?.className)
        return launch(T::class.java, intent).get()
    }

    /**
     * Only dialogs that are still showing count, so dismissed ones do not leak into later checks.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }

    @After
    fun release() {
        closeAll()
        SleepTimer.getInstance(app).stop()
        RadioPlayer.getInstance(app).release()
        RadioPlayer.clear()
    }

    @Test
    fun sortOrderFlipsPreferenceListAndIcon() {
        val a = start()
        // Ascending order is the default.
        assertEquals(listOf("Coast Jazz", "Liberty FM", "Prairie News"), countryRows(a))
        // Item 0 flips the stored sort order, reverses the rows and swaps the icon.
        shadowOf(a).clickMenuItem(0)
        settle()
        assertFalse(prefs.isSortAscending())
        assertEquals(listOf("Prairie News", "Liberty FM", "Coast Jazz"), countryRows(a))
        // createdFromResId shows which drawable resource the icon was built from.
        assertEquals(R.drawable.sort_order_, shadowOf(a.toolbar.menu.findItem(0).icon).createdFromResId)
    }

    @Test
    fun tapOnRadioPlaysItAndMiniPlayerOpensPlayer() {
        val a = start()
        val list = a.supportFragmentManager.fragments.first { it.javaClass == RadioListFragment::class.java }.view as RecyclerView
        // Clicking the first row plays it and fills the mini player, and tapping the mini player
        // opens PlayerActivity.
        list.getChildAt(0).performClick()
        settle()
        assertEquals("Coast Jazz", RadioPlayer.getInstance(app).getCurrentRadioValue()!!.name)
        val mini = a.supportFragmentManager.fragments.first { it is MiniPlayerFragment }.view!!
        assertTrue(texts(mini).contains("Coast Jazz"))
        mini.performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun searchListsMatchesAndPlaysTap() {
        val a = start()
        shadowOf(a).clickMenuItem(1)
        val search = next<SearchActivity>(a)
        val layout = content<LinearLayout>(search)
        (layout.getChildAt(0) as EditText).setText("jazz")
        val list = layout.getChildAt(1) as RecyclerView
        // RecyclerView adds rows only after layout, so it is measured and laid out by hand at
        // 480×800.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        assertEquals(listOf("Coast Jazz"), rows(list))
        list.getChildAt(0).performClick()
        assertEquals("Coast Jazz", RadioPlayer.getInstance(app).getCurrentRadioValue()!!.name)
        // Tapping a match plays it and closes search.
        assertTrue(search.isFinishing)
    }

    @Test
    fun editFavouritesRemovesFromTab() {
        // A favourite stored before start appears on tab 1.
        Favorites.get(app).addFavorite(102)
        val a = start()
        a.radioVPager.currentItem = 1
        settle()
        val favorites = a.supportFragmentManager.fragments.first { it is FavoriteFragment }
        assertEquals(listOf("Coast Jazz"), rows(favorites.view))
        // Item 2 opens the favourites editor. Clicking its first entry removes that favourite, and
        // pausing and resuming reloads the tab to empty.
        assertNotNull(a.toolbar.menu.findItem(2))
        shadowOf(a).clickMenuItem(2)
        val edit = next<EditFavoriteRadioActivity>(a)
        val list = content<ListView>(edit)
        shadowOf(list).performItemClick(0)
        controller.pause().resume()
        settle()
        assertEquals(emptyList<String>(), rows(favorites.view))
    }

    @Test
    fun sleepTimerItemStartsThenCancels() {
        val a = start()
        shadowOf(a).clickMenuItem(3)
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        settle()
        assertTrue(SleepTimer.getInstance(app).isRunning)
        assertEquals(a.getString(R.string.cancel_sleep_mode), a.toolbar.menu.findItem(3).title)
        shadowOf(a).clickMenuItem(3)
        assertFalse(SleepTimer.getInstance(app).isRunning)
    }

    @Test
    fun feedbackRateAndUsageStartTheirIntents() {
        val a = start()
        // Item 4 starts a chooser that wraps a mailto intent, item 7 opens this app's details
        // settings, and item 5 first tries the market scheme.
        shadowOf(a).clickMenuItem(4)
        val mail = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto", mail.data!!.scheme)
        shadowOf(a).clickMenuItem(7)
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.ixrora.radio", settings.dataString)
        shadowOf(a).clickMenuItem(5)
        assertEquals("market", shadowOf(a).nextStartedActivity.data!!.scheme)
        // No store app: the web page instead
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixrora.radio"))
        // With a resolver only for the web page and checkActivities on, an intent that nothing
        // resolves throws, so item 5 falls back to the web address.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        shadowOf(app).checkActivities(true)
        shadowOf(a).clickMenuItem(5)
        assertEquals(web.data, shadowOf(a).nextStartedActivity.data)
    }

    @Test
    fun changeBackgroundPicksCropsShowsAndKeeps() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val a = start()
        shadowOf(a).clickMenuItem(6)
        // Item 6 asks for content, and the reply is a 90×160 PNG from the cache dir, which the app
        // then sends on to the crop screen.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val image = File(app.cacheDir, "pick.png")
        image.outputStream().use { Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        val crop = shadowOf(a).nextStartedActivityForResult
        // The crop activity runs with the app's own intent, and its OK result is passed back.
        // After that the image shows and is saved as filesDir/bg.
        val cropper = launch(UCropActivity::class.java, crop.intent).get()
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).resultIntent)
        assertTrue(a.bgIView.drawable is BitmapDrawable)
        assertTrue(File(app.filesDir, "bg").exists())
        // A new start loads the saved background again.
        assertTrue(start().bgIView.drawable is BitmapDrawable)
    }

    @Test
    fun editTabsHidesATab() {
        val a = start()
        // All three tabs show by default.
        assertEquals(3, a.radioTLayout.tabCount)
        shadowOf(a).clickMenuItem(8)
        val tabs = next<com.ixrora.radio.tab.EditTabsActivity>(a)
        val boxes = content<LinearLayout>(tabs)
        (boxes.getChildAt(1) as CheckBox).isChecked = false
        settle()
        assertEquals(2, a.radioTLayout.tabCount)
        assertEquals(listOf("United States", "My radios"), (0..1).map { a.radioTLayout.getTabAt(it)!!.text.toString() })
    }

    @Test
    fun premiumPurchaseAnswersNotPurchasedAndAppStaysFree() {
        val a = start()
        assertNotNull(a.toolbar.menu.findItem(9))
        shadowOf(a).clickMenuItem(9)
        val premium = next<PremiumActivity>(a)
        val layout = content<LinearLayout>(premium)
        // Clicking the premium screen's second child ends with not_purchased, and both free checks
        // stay true because Billing reports no purchase.
        layout.getChildAt(1).performClick()
        assertEquals(premium.getString(R.string.not_purchased), ShadowToast.getTextOfLatestToast())
        assertTrue(Utils.isFreeVersion(app) && RecordLimit.shouldShowLimit())
    }

    @Test
    fun shareShowsToastAndChangeCountryChangesRadiosTab() {
        val a = start()
        // Item 10 only shows share_msg as a toast. Item 11 picks a country, and its second row,
        // Germany, replaces the first tab and its rows.
        shadowOf(a).clickMenuItem(10)
        assertEquals(a.getString(R.string.share_msg), ShadowToast.getTextOfLatestToast())
        shadowOf(a).clickMenuItem(11)
        val select = next<com.ixrora.radio.country.SelectCountryRadioActivity>(a)
        shadowOf(content<ListView>(select)).performItemClick(1)
        controller.pause().resume()
        settle()
        assertEquals("Germany", a.radioTLayout.getTabAt(0)!!.text)
        assertEquals(listOf("Berlin Klassik", "Rhein Welle"), countryRows(a))
    }

    @Test
    fun exitStopsServiceAndFinishes() {
        val a = start()
        // Item 12 stops PlayerService and finishes the activity.
        shadowOf(a).clickMenuItem(12)
        assertEquals(PlayerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun firstStartAsksAdConsentOnceAndAdStaysHidden() {
        val a = start()
        // The first start asks for ad consent, and accepting stores PERSONALIZED while the ad view
        // stays gone.
        assertTrue(dialogTexts().contains(a.getString(R.string.consent_msg)))
        (ShadowDialog.getShownDialogs().first { texts(it.window!!.decorView).contains(a.getString(R.string.consent_msg)) } as AlertDialog)
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(ConsentStatus.PERSONALIZED, ConsentManager.getConsentStatus().value)
        assertEquals(View.GONE, a.adView.visibility)
        // Dialogs are reset, so a second start proves the question is not asked again.
        ShadowDialog.reset()
        start()
        assertFalse(dialogTexts().contains(a.getString(R.string.consent_msg)))
    }

    @Test
    fun pushedMessagesShow() {
        // A message in the launch extras and one sent by local broadcast each appear in a dialog.
        start(Intent(app, MainActivity::class.java).putExtra("title", "News").putExtra("message", "Hello from launch"))
        assertTrue(dialogTexts().contains("Hello from launch"))
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.radio.firebase.msg").putExtra("message", "Hello by broadcast"))
        settle()
        assertTrue(dialogTexts().contains("Hello by broadcast"))
    }

    @Test
    fun backReturnsToFirstTabThenLeaves() {
        val a = start()
        a.radioVPager.currentItem = 2
        settle()
        // Back from another tab returns to tab 0 first, and the next back finishes the activity.
        a.onBackPressed()
        assertEquals(0, a.radioVPager.currentItem)
        assertFalse(a.isFinishing)
        settle()
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
