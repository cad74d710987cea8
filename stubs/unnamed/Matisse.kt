// Stand-in for Matisse (com.zhihu.matisse), the image picker: opens the system picker instead.
package unnamed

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
        fun a(countable: Boolean) = this
        fun c(maxSelectable: Int) = this
        fun b(gridSize: Int) = this
        fun d(orientation: Int) = this
        fun a(thumbnailScale: Float) = this
        fun b(flag: Boolean) = this

        fun a(requestCode: Int) { // forResult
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
