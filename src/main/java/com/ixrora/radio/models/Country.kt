/*
 * Parcelable country from the bundled data: an id, a localized name and its stations, with the id
 * exposed only through a getter.
 */
package com.ixrora.radio.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Country(private val id: String = "", val name: MultiName? = null, val radios: List<Radio>? = null) : Parcelable {
    fun getId(): String = id
}
