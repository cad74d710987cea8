/*
 * Builds HTTP data sources for the player whose reads are also handed to a DataReadListener, so
 * the stream bytes can be recorded while they play. Every other factory and source call is
 * delegated unchanged to the wrapped DefaultHttpDataSource factory and its sources.
 */
package unnamed

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import java.util.TreeMap

class RecordingDataSourceFactory private constructor(
    private val listener: DataReadListener,
    private val factory: HttpDataSource.Factory
) : HttpDataSource.Factory by factory {

    constructor(listener: DataReadListener, userAgent: String, transferListener: TransferListener) :
        this(listener, DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(transferListener))

    override fun createDataSource(): HttpDataSource {
        val source = factory.createDataSource()
        return object : HttpDataSource by source {
            // Only positive counts reach the listener, so end of input and zero-length reads
            // return without a callback. The listener gets the caller's own buffer, not a copy.
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                val n = source.read(buffer, offset, length)
                if (n > 0) listener.onDataRead(buffer, offset, n)
                return n
            }

            // Case-insensitive names as on Android: the JDK's map would hide "icy-metaint"
            override fun getResponseHeaders(): Map<String, List<String>> =
                TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER).apply {
                    // Null keys are skipped because the case-insensitive comparator cannot order
                    // them, and keys that differ only in case keep the last value seen.
                    source.responseHeaders.forEach { (k, v) -> if (k != null) put(k, v) }
                }
        }
    }
}
