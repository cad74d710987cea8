/*
 * Singleton over the "radio" preference file, holding the sort direction, the selected country,
 * tab visibility and counters. The file is public, so RadioRepository stores its own data there as
 * well and RadioPagerAdapter can listen to it.
 */
package unnamed

import android.content.Context
import com.google.gson.Gson
import com.ixrora.radio.models.Country
import java.util.Locale

class RadioPreferences private constructor(private val context: Context) {
    companion object {
        private var instance: RadioPreferences? = null
        /**
         * One instance per application context.
         */
        fun getInstance(context: Context): RadioPreferences = instance?.takeIf { it.context === context.applicationContext } ?: RadioPreferences(context.applicationContext).also { instance = it }
    }

    val prefs = context.getSharedPreferences("radio", Context.MODE_PRIVATE)

    /**
     * Ascending unless turned off.
     */
    fun isSortAscending(): Boolean = prefs.getBoolean("sort_asc", true)
    fun setSortAscending(ascending: Boolean) = prefs.edit().putBoolean("sort_asc", ascending).apply()

    // The device's country until one is confirmed
    fun getSelectedCountry(): Country? =
        prefs.getString("country", null)?.let { Gson().fromJson(it, Country::class.java) } ?: Country(Locale.getDefault().country)

    /**
     * Stored as Gson JSON and read back by getSelectedCountry. The fallback there has only the
     * device's region code as id, with no name or stations.
     */
    fun setSelectedCountry(country: Country) = prefs.edit().putString("country", Gson().toJson(country)).apply()

    fun onAppStart() = increment("app_starts")
    fun recordCount(): Int = prefs.getInt("records", 0)
    /**
     * A constant 3, not stored.
     */
    fun recordLimit(): Int = 3
    /**
     * RadioRecorder increments this each time it closes a recording file.
     */
    fun addRecord() = increment("records")

    /**
     * Uses keys "tab_0" to "tab_2" for the pager; every tab is visible until it is unchecked.
     */
    fun isTabVisible(tab: Int): Boolean = prefs.getBoolean("tab_$tab", true)
    fun setTabVisible(tab: Int, visible: Boolean) = prefs.edit().putBoolean("tab_$tab", visible).apply()

    /**
     * Reads, then writes; a missing key starts from 0, so the first call stores 1.
     */
    private fun increment(key: String) = prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
}
