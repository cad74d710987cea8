/*
 * Search screen: an EditText filters every known station by name into a RadioAdapter list, and
 * picking a result plays it and closes the screen.
 */
package com.ixrora.radio.search

import android.os.Bundle
import android.text.*
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import com.ixrora.radio.R
import unnamed.RadioAdapter
import unnamed.RadioPlayer
import unnamed.RadioRepository

class SearchActivity : AppCompatActivity() {
    private lateinit var adapter: RadioAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded once; each filter pass starts from this full list, not from the previous result.
        val all = RadioRepository.getInstance(this).everyRadio()
        adapter = RadioAdapter(this, all) {
            // Hands the player the adapter's current filtered and sorted list together with the
            // chosen radio.
            RadioPlayer.getInstance(this).playRadioList(adapter.radios, it)
            finish()
        }
        val edit = EditText(this)
        edit.setHint(R.string.search_hint)
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Matches substrings without regard to case. Empty text matches every station, so
            // clearing the field restores the full list; setRadios re-sorts the result.
            override fun afterTextChanged(s: Editable?) = adapter.setRadios(all.filter { it.name.contains(s.toString(), true) })
        })
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(edit)
        layout.addView(adapter.createList())
        setContentView(layout)
    }
}
