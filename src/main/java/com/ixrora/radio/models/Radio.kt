/*
 * Parcelable station with an id, a name, a stream url and an optional subtitle; it is open so
 * RecordingRadioItem can extend it.
 */
package com.ixrora.radio.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
open class Radio(var radioId: Long = 0L, var name: String = "", var url: String = "", var subtitle: String? = null) : Parcelable
