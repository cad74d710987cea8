/*
 * Holds values that Gson reads from the JSON keys named in each annotation: three MultiName texts,
 * image and link URLs, a display order defaulting to 0 and a show flag defaulting to false.
 */
package com.ixrora.radio.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import com.google.gson.annotations.SerializedName as FieldName

/**
 * Parcelize generates the Parcelable code, so instances can travel in intents and bundles.
 */
@Parcelize
data class Reklam(
        @FieldName("name")
        var name: MultiName? = null,

        @FieldName("desc")
        var desc: MultiName? = null,

        @FieldName("imageUrl")
        var imageUrl: String? = null,

        @FieldName("url")
        var url: String? = null,

        @FieldName("clickMsg")
        var clickMsg: MultiName? = null,

        @FieldName("showOrder")
        var showOrder: Int = 0,

        @FieldName("showReklam")
        var isShowReklam: Boolean = false
) : Parcelable
