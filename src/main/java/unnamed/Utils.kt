/*
 * Small shared helpers: loading the saved background image, checking for the free version, and
 * formatting byte counts and durations as text.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import billing.Billing
import java.io.File

object Utils {
    fun loadBackground(activity: Activity, imageView: ImageView, fade: Boolean) {
        val file = File(activity.filesDir, "bg")
        // With no stored background, the view keeps its current image.
        if (!file.exists()) return
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.path))
        if (fade) {
            imageView.alpha = 0f
            imageView.animate().alpha(1f)
        }
    }

    fun isFreeVersion(context: Context) = !Billing.isPurchased()

    fun formatSize(size: Long): String =
        if (size < 1048576) String.format("%.1f KB", size / 1024.0) else String.format("%.1f MB", size / 1048576.0)

    fun formatTime(seconds: Int): String =
        if (seconds >= 3600) String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        else String.format("%02d:%02d", seconds / 60, seconds % 60)
}
