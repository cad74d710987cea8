// Stand-in for the outside radio stations: an endless silent MP3 stream and playlists.
package station

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class StationServer(private val port: Int = Integer.getInteger("station.port", 8765)) {

    @Volatile
    var title = "Silence"

    private val pool = Executors.newCachedThreadPool()

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/stream") { stream(it) }
        createContext("/stream.pls") { text(it, "[playlist]\nFile1=http://localhost:$port/stream\nNumberOfEntries=1\n") }
        createContext("/empty.pls") { text(it, "[playlist]\nNumberOfEntries=0\n") }
        executor = pool
    }

    fun start() = server.start()

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun text(exchange: HttpExchange, body: String) {
        exchange.responseHeaders.add("Content-Type", "audio/x-scpls")
        exchange.sendResponseHeaders(200, body.length.toLong())
        exchange.responseBody.use { it.write(body.toByteArray()) }
    }

    private fun stream(exchange: HttpExchange) {
        val icy = exchange.requestHeaders.getFirst("Icy-MetaData") == "1"
        exchange.responseHeaders.add("Content-Type", "audio/mpeg")
        if (icy) exchange.responseHeaders.add("icy-metaint", "8192")
        exchange.sendResponseHeaders(200, 0)
        // MPEG-1 Layer III, 128 kbps, 44.1 kHz; zero side info is silence
        val frame = ByteArray(417)
        frame[0] = -1
        frame[1] = -5
        frame[2] = -112
        try {
            exchange.responseBody.use { out ->
                var count = 0
                var frames = 0
                while (true) {
                    for (b in frame) {
                        out.write(b.toInt())
                        if (icy && ++count == 8192) {
                            val text = "StreamTitle='$title';".toByteArray()
                            val n = (text.size + 15) / 16
                            out.write(n)
                            out.write(text.copyOf(n * 16))
                            count = 0
                        }
                    }
                    out.flush()
                    // a burst, then real time
                    if (++frames > 150) Thread.sleep(26)
                }
            }
        } catch (e: Exception) {
        } finally {
            exchange.close()
        }
    }
}

fun main() {
    StationServer().start()
}
