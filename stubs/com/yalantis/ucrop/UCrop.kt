// Stand-in for uCrop (com.yalantis.ucrop): UCropActivity centre-crops to the ratio, no crop screen.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.FileOutputStream

class UCrop private constructor(private val intent: Intent) {
    fun withAspectRatio(x: Float, y: Float) = apply { intent.putExtra("x", x).putExtra("y", y) }

    fun withMaxResultSize(w: Int, h: Int) = apply { intent.putExtra("w", w).putExtra("h", h) }

    fun withOptions(options: Options) = apply { intent.putExtra("title", options.title) }

    fun start(activity: Activity) =
        activity.startActivityForResult(intent.setClass(activity, UCropActivity::class.java), REQUEST_CROP)

    class Options {
        var title: String? = null

        fun setToolbarTitle(title: String?) { this.title = title }
        // The stand-in shows no crop screen, so there is nothing to colour
        fun setToolbarColor(color: Int) {}
        fun setStatusBarColor(color: Int) {}
        fun setActiveWidgetColor(color: Int) {}
    }

    companion object {
        const val REQUEST_CROP = 69

        fun of(source: Uri, destination: Uri) = UCrop(Intent().putExtra("src", source).putExtra("dst", destination))
    }
}

class UCropActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        val destination = intent.getParcelableExtra<Uri>("dst")!!
        // A source that fails to decode finishes with no result set, so the caller gets
        // RESULT_CANCELED, not uCrop's error result.
        var bitmap = BitmapFactory.decodeFile(intent.getParcelableExtra<Uri>("src")!!.path) ?: return finish()
        val ratio = intent.getFloatExtra("x", 1f) / intent.getFloatExtra("y", 1f)
        var w = bitmap.width
        var h = bitmap.height
        if (w > h * ratio) w = (h * ratio).toInt() else h = (w / ratio).toInt()
        bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - w) / 2, (bitmap.height - h) / 2, w, h)
        val scale = minOf(1f, intent.getIntExtra("w", w) / w.toFloat(), intent.getIntExtra("h", h) / h.toFloat())
        if (scale < 1f) bitmap = Bitmap.createScaledBitmap(bitmap, (w * scale).toInt(), (h * scale).toInt(), true)
        FileOutputStream(destination.path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The output URI goes in the intent data, not in the output extra that uCrop's
        // UCrop.getOutput reads.
        setResult(RESULT_OK, Intent().setData(destination))
        finish()
    }
}
