/*
 * Favorites keeps station ids as strings in its own preference file; RecentStore keeps played
 * stations in memory.
 */
package unnamed

import android.content.Context
import com.ixrora.radio.models.Radio

class Favorites private constructor(private val context: Context) {
    companion object {
        private var instance: Favorites? = null
        /**
         * One instance per application context; a call with a different application context builds
         * a new one.
         */
        fun get(context: Context): Favorites = instance?.takeIf { it.context === context.applicationContext } ?: Favorites(context.applicationContext).also { instance = it }
    }

    private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    /**
     * A missing set reads as empty.
     */
    private fun ids(): Set<String> = prefs.getStringSet("ids", null).orEmpty()

    // + and - copy the set
    private fun save(ids: Set<String>) = prefs.edit().putStringSet("ids", ids).apply()

    fun isFavorite(radioId: Long): Boolean = radioId.toString() in ids()
    /**
     * Adding an id that is already present leaves the set unchanged.
     */
    fun addFavorite(radioId: Long) = save(ids() + radioId.toString())
    fun removeFavorite(radioId: Long) = save(ids() - radioId.toString())

    /**
     * The order follows everyRadio, not the order in which stations were added; an id with no
     * matching station is skipped.
     */
    fun radios(): List<Radio> {
        val ids = ids()
        return RadioRepository.getInstance(context).everyRadio().filter { it.radioId.toString() in ids }
    }
}

object RecentStore {
    val radios = ArrayList<Radio>()
    /**
     * Inserts at index 0, so the newest comes first; adding the same radio again stores it twice.
     */
    fun add(radio: Radio) = radios.add(0, radio)
}
