/*
 * Hosts the main radio screen: onCreate sets the layout and runs initializeApp, which sets up ads
 * and consent, the toolbar, tab pager and mini player, logs app open, and observes repository data
 * for the country dialog and the pager's ad entry. The options menu is rebuilt on each prepare
 * from preferences, sleep timer state and the current tab, and its numeric ids are dispatched in
 * onOptionsItemSelected. Background images pass from a permission check through the picker and
 * cropper back into onActivityResult. A static instance and a local broadcast receiver live from
 * initializeApp until onDestroy.
 */
package com.ixrora.radio.main

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixrora.radio.R
import com.ixrora.radio.country.SelectCountryRadioActivity
import com.ixrora.radio.favorite.EditFavoriteRadioActivity
import com.ixrora.radio.favorite.FavoriteFragment
import com.ixrora.radio.inapp.PremiumActivity
import com.ixrora.radio.models.Country
import com.ixrora.radio.models.Reklam
import com.ixrora.radio.player.PlayerService
import com.ixrora.radio.search.SearchActivity
import com.ixrora.radio.tab.EditTabsActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.analytics.FirebaseAnalytics
import com.yalantis.ucrop.UCrop
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import java.io.File
import kotlinx.android.synthetic.main.activity_main.*
import unnamed.AdHelper
import unnamed.AppInitializer
import unnamed.BaseFragment
import unnamed.ConsentHandler
import unnamed.ConsentManager
import unnamed.ConsentStatus
import unnamed.CountryDialog
import unnamed.DialogHelper
import unnamed.MessageHandler
import unnamed.RadioPlayer
import unnamed.RadioData
import unnamed.RadioPagerAdapter
import unnamed.RadioPreferences
import unnamed.RadioRepository
import unnamed.Resource
import unnamed.SleepTimer
import unnamed.SleepTimerDialog
import unnamed.ToastUtils
import unnamed.Utils
import unnamed.ViewUtils

class MainActivity : BaseActivity() {
    /**
     * Cached tab fragment, filled lazily from the pager adapter on first lookup and afterwards
     * changed only through setCurrentFragment; onBackPressed and the menu read it.
     */
    private var currentFragment: BaseFragment? = null
    /**
     * Null until setupViewPager runs, so the safe calls on it yield null before then.
     */
    private var pagerAdapter: RadioPagerAdapter? = null

    /*AdMob Consent*/
    private fun requestConsent() {
        // Initialization comes before the status is read so the LiveData below exists to observe.
        ConsentManager.init(this)
        val consentInformation = ConsentManager.getConsentStatus()
        // Each consent status emitted while the activity is at least started reloads ads and
        // notifies ConsentHandler; the observer is removed when the activity is destroyed.
        consentInformation.observe(this, object : Observer<ConsentStatus> {
            override fun onChanged(consentStatus: ConsentStatus) {
                loadAds()
                ConsentHandler.onConsentUpdated(this@MainActivity)
            }
        })
    }

    private fun toggleSortOrder() {
        radioPreferences.setSortAscending(!radioPreferences.isSortAscending())
        // Receivers registered for the "SortOrder" action react to the flipped preference;
        // invalidating the menu then lets onPrepareOptionsMenu pick the icon for the new order.
        LocalBroadcastManager.getInstance(baseActivity).sendBroadcast(
            Intent(
                "SortOrder"
            )
        )
        invalidateOptionsMenu()
    }

    private fun setupViewPager() {
        pagerAdapter = RadioPagerAdapter(
            this,
            supportFragmentManager
        )
        radioVPager.adapter = pagerAdapter // with Extension (kotlin_android)
        val layout = radioTLayout
        // Safe call because the tab layout may be absent; the true flag keeps tab titles in sync
        // when the adapter's data changes.
        layout?.setupWithViewPager(radioVPager, true)
    }

    private fun sendFeedback() {
        // The recipient is encoded into a mailto URI so only mail apps match ACTION_SENDTO, and a
        // chooser is shown with the feedback subject.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("feedback@app.example")))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback))
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)))
    }

    private fun openAppSettings() {
        // Opens this app's details page; if starting it throws, falls back to the system
        // data-usage screen addressed by explicit component.
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        } catch (ex: Exception) {
            val intent = Intent()
            intent.component = ComponentName("com.android.settings", "com.android.settings.Settings\$DataUsageSummaryActivity")
            startActivity(intent)
        }
    }

    private fun showStoragePermissionDialog() {
        val msg = getString(R.string.read_storage_perm)
        val ok = getString(R.string.ok)
        // The handler callback passed to DialogHelper opens this app's details settings so storage
        // access can be granted manually; returning true marks the message handled.
        DialogHelper.show(this, null, msg, true, ok, Handler(Handler.Callback {
            val appSettingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            appSettingsIntent.data = Uri.parse("package:$packageName")
            startActivity(appSettingsIntent)
            true
        }), null, null)
    }

    private fun toggleSleepMode() {
        val context = this
        // A running timer is cancelled directly; otherwise the dialog is added without a container
        // under the tag "Dialog".
        if (SleepTimer.getInstance(context).isRunning) {
            SleepTimer.getInstance(context).stop()
        } else {
            val dialog = SleepTimerDialog()
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            ft.add(dialog, "Dialog")
            ft.commit()
        }
    }

    private fun startImageCrop(filePath: String) {
        // Crops into the file bg in app storage with a 9:16 ratio, capped at the screen size, e.g.
        // at most 1080x1920 on a 1080x1920 display; the result returns through onActivityResult as
        // UCrop.REQUEST_CROP.
        val destinationUri = Uri.fromFile(File(filesDir, "bg"))
        val sourceUri = Uri.fromFile(File(filePath))
        val options = UCrop.Options()
        options.setToolbarTitle(getString(R.string.edit_pic))
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.colorPrimary))
        UCrop.of(sourceUri, destinationUri)
            .withAspectRatio(9f, 16f)
            .withMaxResultSize(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
            .withOptions(options)
            .start(this)
    }

    override fun finish() {
        super.finish()
        // Every finish path, including exitApp, releases the shared player after the activity is
        // marked finishing.
        RadioPlayer.getInstance(baseActivity).release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Request 12 is the picker started in pickBackgroundImage; with maxSelectable 1 only
            // the first path is used. A finished crop calls loadBackground with true to show the
            // saved file.
            if (requestCode == 12 && data != null) {
                val filePath = Matisse.obtainPathResult(data)[0]
                startImageCrop(filePath)
            } else if (requestCode == UCrop.REQUEST_CROP && data != null) {
                Utils.loadBackground(this, bgIView, true)
            }
        }
    }

    override fun onBackPressed() {
        // Example: on tab 2 with an empty child back stack, back scrolls to tab 0; on tab 0 it
        // finishes normally; a non-empty child stack is popped first.
        currentFragment = currentFragment ?: getCurrentFragment()
        if (currentFragment != null && (currentFragment as BaseFragment).isAdded) {
            if ((currentFragment as BaseFragment).childFragmentManager
                    .backStackEntryCount == 0
            ) {
                if (radioVPager.currentItem == 0)
                    super.onBackPressed()
                else
                    radioVPager.setCurrentItem(0, true)
            } else
                (currentFragment as BaseFragment).childFragmentManager
                    .popBackStack()
        } else
            super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recreating on each configuration change delivered here rebuilds layout, menu and pager
        // for the new configuration.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Layout flags are set on the window before the content view is attached.
        enableFullscreenLayout()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initializeApp()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(firebaseMessageListener)
        // The identity check leaves the static reference alone if it already points to a newer
        // MainActivity.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Ids match the items added in onPrepareOptionsMenu, from 0 for sort order through 12
            // for exit.
            0 -> {
                toggleSortOrder()
                return true
            }
            1 -> {
                openSearch()
                return true
            }
            2 -> {
                openActivity(EditFavoriteRadioActivity::class.java)
                return true
            }
            3 -> {
                toggleSleepMode()
                return true
            }
            4 -> {
                sendFeedback()
                return true
            }
            5 -> {
                rateApp()
                return true
            }
            6 -> {
                pickBackgroundImage()
                return true
            }
            7 -> {
                openAppSettings()
                return true
            }
            8 -> {
                openActivity(EditTabsActivity::class.java)
                return true
            }
            9 -> {
                openActivity(PremiumActivity::class.java)
                return true
            }
            10 -> {
                // The share item only shows the share message as a toast.
                val str = getString(R.string.share_msg)
                ToastUtils.show(this, str)
                return true
            }
            11 -> {
                openActivity(SelectCountryRadioActivity::class.java)
                return true
            }
            12 -> {
                exitApp()
                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Clearing and re-adding every item on each prepare keeps titles and icons in step with
        // sort order, sleep timer, free version and the active tab.
        menu.clear()
        val item = menu.add(0, 0, 0, R.string.sortorder)
        if (radioPreferences.isSortAscending()) {
            item.setIcon(R.drawable.sort_order)
        } else {
            item.setIcon(R.drawable.sort_order_)
        }
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        val searchItem = menu.add(0, 1, 0, R.string.search)
        searchItem.setIcon(R.drawable.icoon_search)
        searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        if (currentFragment == null)
            currentFragment = pagerAdapter?.getCurrentFragment()

        // Edit-favourites appears only while the cached current fragment is the favourite tab.
        if (getCurrentFragment() is FavoriteFragment) {
            val favEdit = menu.add(0, 2, 0, R.string.fav_edit)
            favEdit.setIcon(R.drawable.icn_edit)
            favEdit.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        if (SleepTimer.getInstance(this).isRunning) {
            menu.add(0, 3, 0, R.string.cancel_sleep_mode)
        } else {
            menu.add(0, 3, 0, R.string.set_sleep_mode)
        }

        if (Utils.isFreeVersion(this)) {
            menu.add(0, 9, 0, R.string.premium)
        }

        menu.add(0, 4, 0, R.string.feedback)
        menu.add(0, 8, 0, R.string.edit_tabs)
        menu.add(0, 6, 0, R.string.change_background)
        menu.add(0, 7, 0, R.string.internet_usage)
        menu.add(0, 5, 0, R.string.scoere)
        menu.add(0, 10, 0, R.string.share)
        menu.add(0, 11, 0, R.string.change_country)
        menu.add(0, 12, 0, R.string.exit)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 13 is the code used in checkStoragePermission; on grant the picker starts again, on
        // denial or an empty result nothing happens.
        if (requestCode == 13) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickBackgroundImage()
            }
        }
    }

    private fun pickBackgroundImage() {
        // Returns early while permission is pending; the flow resumes from
        // onRequestPermissionsResult.
        if (!checkStoragePermission()) {
            return
        }
        val mediaPicker = Matisse.from(this)
        val mediaPickerBuilder = mediaPicker.choose(MimeType.of(MimeType.JPEG, MimeType.PNG), false)
        mediaPickerBuilder.countable(false)
        mediaPickerBuilder.maxSelectable(1)
        mediaPickerBuilder.gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
        mediaPickerBuilder.restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        mediaPickerBuilder.thumbnailScale(0.85f)
        mediaPickerBuilder.showPreview(false)
        // The result arrives in onActivityResult with request code 12.
        mediaPickerBuilder.forResult(12)
    }

    private fun observeCountryData() {
        /*Observed with this activity as lifecycle owner, so updates
         follow the activity's lifecycle*/
        RadioRepository.loadRadioData(this)
            .observe(this, object : Observer<Resource<RadioData>> {
                override fun onChanged(resource: Resource<RadioData>) {
                    // Only successful results act; other Resource states are ignored.
                    if (resource is Resource.Success) {
                        // The countries use !!, so missing country data in a successful result
                        // throws here; missing ad data only hides the ad.
                        chooseCountry(
                            resource.data!!.countryRadio!!.getCountries()
                        )
                        setAd(resource.data!!.reklam)
                    }
                }
            })
    }

    private fun exitApp() {
        // Stops the playback service before finishing, and finish also releases the player, so
        // playback ends on exit.
        val intent = Intent(this, PlayerService::class.java)
        stopService(intent)
        finish()
    }

    private fun getCurrentFragment(): BaseFragment? {
        // Queries the adapter only while nothing is cached, so once set the value stays until
        // setCurrentFragment replaces it.
        if (currentFragment == null) {
            currentFragment = pagerAdapter?.getCurrentFragment()
        }
        return currentFragment
    }

    private fun rateApp() {
        val appPackageName = packageName
        try {
            // Tries the store app's market scheme first and falls back to the web page when no
            // activity handles it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }

    }

    /**
     * Hands the launch intent to MessageHandler only when it carries extras.
     */
    private fun handleIntentExtras() {
        // Retrieve Intent
        if (intent.extras != null) MessageHandler.handleIntent(baseActivity, intent)
    }

    private fun checkStoragePermission(): Boolean {
        // Below Android M permissions are granted at install, so true is returned directly;
        // otherwise, when not granted, the rationale dialog or a system request with code 13 is
        // shown and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val result = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            if (result != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showStoragePermissionDialog()
                } else {
                    requestPermissions(
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            13
                    )
                }
                return false
            }
        }
        return true
    }

    private fun loadAds() {
        // ******** AdMob ********
        if (!AdHelper.shouldShowAds(this)) {
            // Dropping the listener means a load started earlier cannot make the hidden view
            // visible again.
            ViewUtils.hide(adView)
            adView.adListener = null
            return
        }

        val adRequestBuilder = AdRequest.Builder()
        val adRequest = adRequestBuilder.build()
        adView.loadAd(adRequest)

        // Hide empty ad-space until an ad is loaded
        ViewUtils.hide(adView)
        // The view stays hidden until onAdLoaded shows it; a failed load leaves it hidden.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                ViewUtils.show(adView)
            }
        }
    }

    private fun openSearch() {
        openActivity(SearchActivity::class.java)
        // Zero animation resources make search open without a transition.
        overridePendingTransition(0, 0)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
    }

    private fun initializeApp() {
        //Store reference to MainActivity
        instance = this

        // Initialize AdMob
        MobileAds.initialize(this)
        // The consent observer calls loadAds, so ads load once a consent status is emitted.
        requestConsent()

        AppInitializer.init(this)

        // Test device configuration; the builder is never applied
        RequestConfiguration.Builder()
                .setTestDeviceIds(listOf("C1EFCF481D76DE9E68B1B9DCDFA2CFF4"))
        setupToolbar()
        ViewUtils.addStatusBarPadding(statuBarIView)
        // Fetches the same preferences instance BaseActivity.onCreate already assigned.
        radioPreferences = RadioPreferences.getInstance(this)


        Utils.loadBackground(this, bgIView, false) //Set background image

        // setupViewPager runs before observeCountryData so pagerAdapter is set when setAd forwards
        // ad data; with a null adapter it would be dropped silently.
        setupViewPager()
        showMiniPlayer()
        radioPreferences.onAppStart()

        //Firebase analytics
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.APP_OPEN, null)

        // Hardware volume keys adjust the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        handleIntentExtras()

        observeCountryData()
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(
            this
        ).registerReceiver(
            firebaseMessageListener,
            IntentFilter("com.radio.firebase.msg")
        )
    }

   /**
    * Property initializers run at construction, so the receiver exists before onCreate registers
    * it; broadcasts without extras are ignored.
    */
   private val firebaseMessageListener = object : BroadcastReceiver() {
       override fun onReceive(context: Context, intent: Intent) {
           if (intent.extras != null)
               MessageHandler.handleBroadcast(baseActivity, intent)
       }
   }

    companion object {
        /**
         * Set in initializeApp and cleared in onDestroy; setActionBarTitle invalidates the menu
         * through it.
         */
        var instance: MainActivity? = null
    }

    fun setActionBarTitle(title: String, isHomeAsUpEnabled: Boolean) {
        val actionBar = supportActionBar
        // Throws if no action bar is set; setupToolbar sets one during onCreate.
        actionBar!!.title = title
        actionBar.setDisplayHomeAsUpEnabled(isHomeAsUpEnabled)
        actionBar.setDisplayShowHomeEnabled(isHomeAsUpEnabled)
        instance?.supportInvalidateOptionsMenu()
    }

    private fun setAd(reklam: Reklam?) {
        // Forwards the ad data, possibly null, to the pager adapter; nothing happens if the
        // adapter is not yet set.
        pagerAdapter?.setReklam(reklam)
    }

    private fun chooseCountry(countries: List<Country>?) {
        // Example: saved id 5 with countries of ids 3 and 5 shows the dialog for the country with
        // id 5, and confirming stores that country object as the selection.
        val selectCountry = radioPreferences.getSelectedCountry()
        // No dialog when the saved country is not in the data or there is no data.
        val country = countries?.firstOrNull { it.getId() == selectCountry?.getId() } ?: return
        CountryDialog(this).show(country!!) { confirmed ->
            if (confirmed) {
                radioPreferences.setSelectedCountry(
                    country
                )
            }
        }
    }

    private fun openActivity(c: Class<*>) {
        // Uses the stored self reference as the context.
        startActivity(Intent(baseActivity, c))
    }

    fun setCurrentFragment(currentFragment: BaseFragment) {
        // Replaces the cache read by onBackPressed and the menu; getCurrentFragment never
        // overwrites a non-null value.
        this.currentFragment = currentFragment
    }
}
