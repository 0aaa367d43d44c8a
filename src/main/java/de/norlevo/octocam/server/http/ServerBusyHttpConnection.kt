/*
 * Replies with a 503 HTML page that reports maxConnectionCount. The parent class gets a fixed GET
 * / request with empty maps and a null last argument, since no incoming request is read here.
 */
package de.norlevo.octocam.server.http

import java.io.OutputStreamWriter
import java.net.Socket
import java.util.concurrent.ExecutorService

class ServerBusyHttpConnection(
    socket: Socket,
    executor: ExecutorService,
    private val maxConnectionCount: Int,
    doOnClose: () -> Unit
) : HttpConnection(
    httpRequest = HttpRequest("GET", "/", emptyMap(), emptyMap(), null),
    socket = socket,
    executor = executor,
    doOnClose = doOnClose
) {

    override fun writeResponse(writer: OutputStreamWriter): Boolean {
        // Only the numeric limit is put into the page, so unlike the 404 page there is no request
        // text to escape.
        val body = "<h1>Service unavailable</h1><p>Maximum consecutive connection count of <b>" +
                "$maxConnectionCount</b> exceeded</p>"
        writer.writeDefaultHeaders(503)
        writer.writeContentHeaders("text/html", body.length)
        writer.closeHeaders()
        writer.write(body)
        return true
    }
}
