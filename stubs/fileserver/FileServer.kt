// Stand-in for the host that the models are downloaded from: a small HTTP server on this machine
// (the JDK's HttpServer) that serves the files it is given, by path, in chunks with a pause between
// them, as a slow network would. Point the app's download host setting at its url.
package fileserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class FileServer(private val files: Map<String, ByteArray>, private val chunkDelayMillis: Long = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path.removePrefix("/")]
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { output ->
                    for (start in body.indices step CHUNK) {
                        output.write(body, start, minOf(CHUNK, body.size - start))
                        output.flush()
                        Thread.sleep(chunkDelayMillis)
                    }
                }
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private companion object {
        const val CHUNK = 16 * 1024
    }
}
