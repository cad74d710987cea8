/*
 * Holds a name in English and Turkish and picks one according to the device language.
 */
package com.ixrora.radio.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.util.Locale

@Parcelize
class MultiName(val en: String? = null, val tr: String? = null) : Parcelable {
    /**
     * On a Turkish locale it returns tr, falling back to en; on any other locale en, falling back
     * to tr; if both are null it returns "". For example, en="World" and tr=null on a Turkish
     * device gives "World".
     */
    fun get(): String = (if (Locale.getDefault().language == "tr") tr ?: en else en ?: tr) ?: ""
}
