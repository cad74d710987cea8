/*
 * Shows only favorited stations by replacing the list's data source.
 */
package com.ixrora.radio.favorite

import unnamed.Favorites
import unnamed.RadioListFragment

class FavoriteFragment : RadioListFragment() {
    override fun loadRadios() = Favorites.get(getSafeContext()).radios()
}
