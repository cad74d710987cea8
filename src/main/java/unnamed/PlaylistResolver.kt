/*
 * Finds the first "FileN=" entry in a playlist and returns its value.
 */
package unnamed

import java.io.IOException
import java.net.URL

object PlaylistResolver {
    /**
     * Lines are trimmed and matched without regard to case; for example, "file2=stream" gives
     * "stream". No such line, a bad URL or a read error gives null.
     */
    fun resolve(url: String): String? = try {
        URL(url).openStream().bufferedReader().useLines { lines ->
            lines.map { it.trim() }.firstOrNull { it.matches(Regex("(?i)File\\d+=.*")) }?.substringAfter('=')
        }
    } catch (e: IOException) {
        null
    }
}
