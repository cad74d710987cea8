/*
 * Supplies the main pager's tabs from the tab visibility preferences, the selected country and an
 * optional Reklam tab. A (tabs, country id) pair is computed whenever preferences change or
 * setReklam is called. Only a different pair triggers a refresh, and every refresh makes the pager
 * rebuild all its pages. setPrimaryItem tracks the fragment on screen for MainActivity.
 */
package unnamed

import android.content.SharedPreferences
import android.os.Bundle
import android.view.*
import android.widget.TextView
import androidx.fragment.app.*
import com.ixrora.radio.R
import com.ixrora.radio.favorite.FavoriteFragment
import com.ixrora.radio.main.MainActivity
import com.ixrora.radio.models.Reklam
import com.ixrora.radio.myradios.MyRadiosFragment

class RadioPagerAdapter(private val activity: MainActivity, fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Declared before state, which reads it during construction.
     */
    private val prefs = RadioPreferences.getInstance(activity)
    private var reklam: Reklam? = null
    /**
     * The first value holds tab codes in display order (0 RadioListFragment, 1 FavoriteFragment, 2
     * MyRadiosFragment, 3 ReklamFragment); the second holds the selected country id.
     */
    private var state = state()
    private var current: BaseFragment? = null

    // A field: SharedPreferences holds its listeners weakly
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        if (!activity.isDestroyed && state() != state) refresh()
    }

    init {
        // A change to any key in the radio preferences triggers the check, including keys
        // unrelated to tabs.
        prefs.prefs.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    private fun state() = run {
        // Only tabs 0 to 2 can be hidden.
        val tabs = (0..2).filter { prefs.isTabVisible(it) }.toMutableList()
        // Inserts code 3 at showOrder, clamped to the list bounds: tabs [0, 2] with showOrder 5
        // give [0, 2, 3], and showOrder -1 gives [3, 0, 2].
        reklam?.let { if (it.isShowReklam) tabs.add(it.showOrder.coerceIn(0, tabs.size), 3) }
        // Tab 0's content and title depend on the country, so a country change also counts as a
        // new state.
        tabs to prefs.getSelectedCountry()?.getId()
    }

    private fun refresh() {
        state = state()
        notifyDataSetChanged()
    }

    fun setReklam(reklam: Reklam?) {
        this.reklam = reklam
        // Always refreshes, since the Reklam tab may appear, move or change its text.
        refresh()
    }

    fun getCurrentFragment() = current

    override fun getCount() = state.first.size

    /**
     * Positions map through the tab codes, so hidden tabs are skipped.
     */
    override fun getItem(position: Int) = when (state.first[position]) {
        0 -> RadioListFragment()
        1 -> FavoriteFragment()
        2 -> MyRadiosFragment()
        else -> ReklamFragment().apply {
            // Joins the name and the description with a newline, leaving out any missing part.
            arguments = Bundle().apply { putString("t", listOfNotNull(reklam?.name?.get(), reklam?.desc?.get()).joinToString("\n")) }
        }
    }

    /**
     * Ids follow the tab code rather than the position, so FragmentPagerAdapter keeps a tab's
     * fragment when other tabs shift.
     */
    override fun getItemId(position: Int) = state.first[position].toLong()

    /**
     * Every page counts as changed, so notifyDataSetChanged places them all again.
     */
    override fun getItemPosition(obj: Any) = POSITION_NONE

    override fun getPageTitle(position: Int) = when (val tab = state.first[position]) {
        // For tabs 1 and 2, or when no bundled country matches, the title comes from the tabs
        // array at the tab's code.
        3 -> reklam?.name?.get()
        // Tab 0: the selected country's name
        else -> RadioRepository.radioData(activity)?.countryRadio?.getCountries()?.find { tab == 0 && it.getId() == state.second }
            ?.name?.get() ?: activity.resources.getStringArray(R.array.tabs)[tab]
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        // Null for fragments that do not extend BaseFragment.
        current = obj as? BaseFragment
    }
}

class ReklamFragment : BaseFragment() {
    /**
     * Shows the text passed in argument "t".
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(getSafeContext()).apply { text = requireArguments().getString("t") }
}
