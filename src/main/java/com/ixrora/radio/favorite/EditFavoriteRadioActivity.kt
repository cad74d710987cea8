/*
 * Shows the favorite stations; tapping one removes it from favorites and redraws the list.
 */
package com.ixrora.radio.favorite

import android.os.Bundle
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import unnamed.Favorites

class EditFavoriteRadioActivity : AppCompatActivity() {
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = ListView(this)
        setContentView(list)
        refresh()
    }

    private fun refresh() {
        // The click lambda below captures this list, so an index always points into the same
        // snapshot the adapter shows.
        val radios = Favorites.get(this).radios()
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, radios.map { it.name })
        // After removal, refresh rebuilds both the adapter and this listener from the updated
        // favorites.
        list.setOnItemClickListener { _, _, i, _ ->
            Favorites.get(this).removeFavorite(radios[i].radioId)
            refresh()
        }
    }
}
