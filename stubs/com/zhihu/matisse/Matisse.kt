// Stand-in for Matisse (com.zhihu.matisse), the image picker: opens the system picker instead.
package com.zhihu.matisse

import android.app.Activity
import android.content.Intent

enum class MimeType(val mime: String) {
    JPEG("image/jpeg"), PNG("image/png");

    companion object {
        fun of(vararg types: MimeType): Set<MimeType> = types.toSet()
    }
}

class Matisse private constructor(private val activity: Activity) {
    fun choose(types: Set<MimeType>, exclusive: Boolean) = Builder(activity, types)

    class Builder(private val activity: Activity, private val types: Set<MimeType>) {
        fun countable(countable: Boolean) = this
        fun maxSelectable(maxSelectable: Int) = this
        fun gridExpectedSize(size: Int) = this
        fun restrictOrientation(orientation: Int) = this
        fun thumbnailScale(scale: Float) = this
        fun showPreview(showPreview: Boolean) = this

        // Opens the system single-image picker and ignores the builder's count, size, orientation
        // and preview settings, unlike Matisse's own gallery screen.
        fun forResult(requestCode: Int) {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.map { it.mime }.toTypedArray())
            activity.startActivityForResult(intent, requestCode)
        }
    }

    companion object {
        fun from(activity: Activity) = Matisse(activity)

        fun obtainPathResult(data: Intent): List<String> = listOf(data.data!!.path!!)
    }
}
