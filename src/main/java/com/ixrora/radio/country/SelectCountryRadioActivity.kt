/*
 * Lists the bundled countries by their localized names and saves the tapped one as the selected
 * country, then closes. When the bundled data has no countries, the list is empty.
 */
package com.ixrora.radio.country

import android.os.Bundle
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import unnamed.RadioPreferences
import unnamed.RadioRepository

class SelectCountryRadioActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val countries = RadioRepository.radioData(this)?.countryRadio?.getCountries().orEmpty()
        val list = ListView(this)
        // Items are mapped by index, so row i in the list is countries[i] in the click handler.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, countries.map { it.name?.get() })
        // Saving the country changes the id that RadioPagerAdapter keeps in its state, so its
        // preference listener refreshes the tabs.
        list.setOnItemClickListener { _, _, i, _ ->
            RadioPreferences.getInstance(this).setSelectedCountry(countries[i])
            finish()
        }
        setContentView(list)
    }
}
