/*
 * Writes a fixed 500 HTML reply. It builds its base with a fixed GET "/" request that has empty
 * maps, so it can be used on a socket with no parsed request.
 */
package de.norlevo.octocam.server.http

import java.io.OutputStreamWriter
import java.net.Socket
import java.util.concurrent.ExecutorService

/**
 * Replies 500 and closes. It sends itself when constructed.
 */
class InternalErrorConnection(
    socket: Socket,
    executor: ExecutorService,
    doOnClose: () -> Unit = {}
) : HttpConnection(
    httpRequest = HttpRequest("GET", "/", emptyMap(), emptyMap(), null),
    socket = socket,
    executor = executor,
    doOnClose = doOnClose
) {

    init {
        // Runs once the base class is constructed, so creating the object is enough to send the
        // reply.
        sendResponse()
    }

    override fun writeResponse(writer: OutputStreamWriter): Boolean {
        val body = "<h1>Internal Server Error</h1><p>The request could not be answered</p>"
        writer.writeDefaultHeaders(500)
        // body.length counts characters; the body is plain ASCII, so this equals the byte count
        // sent.
        writer.writeContentHeaders("text/html", body.length)
        writer.closeHeaders()
        writer.write(body)
        // Unlike the frame connections, which return false and write later, this reply is complete
        // at this point.
        return true
    }
}
