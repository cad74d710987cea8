/*
 * Shows the player's current radio list as ViewPager pages, each a centered white TextView with
 * the station name on the primary color. The count and the titles are read from RadioPlayer on
 * every call, so the pages follow whatever list the player holds. When that list or the stored
 * height changes, the pager must be told through notifyDataSetChanged.
 */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ixrora.radio.R

class RadiosPagerAdapter(private val activity: Activity, fm: FragmentManager, viewPager: ViewPager,
                         private var pageWidth: Int, private var pageHeight: Int) : PagerAdapter() {

    /**
     * A null list from the player counts as empty, which gives zero pages.
     */
    private fun radios() = RadioPlayer.getInstance(activity).getRadioListValue() ?: emptyList()

    fun setWidth(w: Int) { pageWidth = w }
    fun setHeight(h: Int) { pageHeight = h }

    override fun getCount() = radios().size

    /**
     * position indexes the list as read now, so it is valid only while that list still matches the
     * count the pager last saw.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = TextView(activity)
        view.text = radios()[position].name
        view.gravity = Gravity.CENTER
        view.setTextColor(Color.WHITE)
        view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
        view.setHeight(pageHeight)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    // Pages are rebuilt on notifyDataSetChanged, so a new size applies
    override fun getItemPosition(obj: Any) = POSITION_NONE
}
