/*
 * Shows one checkbox per entry of the tabs array; each checkbox reads and writes the visibility of
 * the tab with that index.
 */
package com.ixrora.radio.tab

import android.os.Bundle
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import com.ixrora.radio.R
import unnamed.RadioPreferences

class EditTabsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = RadioPreferences.getInstance(this)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // The entry's index is the tab number stored under "tab_<index>"; RadioPagerAdapter reads
        // only tabs 0 to 2.
        resources.getStringArray(R.array.tabs).forEachIndexed { tab, name ->
            val box = CheckBox(this)
            box.text = name
            box.isChecked = prefs.isTabVisible(tab)
            // Each change is saved at once, and RadioPagerAdapter's preference listener picks it
            // up.
            box.setOnCheckedChangeListener { _, checked -> prefs.setTabVisible(tab, checked) }
            layout.addView(box)
        }
        setContentView(layout)
    }
}
