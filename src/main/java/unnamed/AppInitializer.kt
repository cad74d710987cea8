/*
 * Keeps the application context for code that has none, such as RadioAnalytics, and creates the
 * RadioPlayer instance at startup.
 */
package unnamed

import android.content.Context

object AppInitializer {
    var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
        RadioPlayer.getInstance(context.applicationContext)
    }
}
