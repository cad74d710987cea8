package unnamed

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

class IcyStreamHandler : URLStreamHandler() {
    /**
     * Reopens the same host, port and path over plain HTTP.
     */
    override fun openConnection(url: URL): URLConnection =
        URL("http", url.host, url.port, url.file).openConnection()
}
