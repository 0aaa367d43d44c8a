/*
 * Answers a request for an unknown path with a 404 HTML page that names the requested path. The
 * page is written in order: default headers, content headers, the end of the header block, then
 * the body.
 */
package de.norlevo.octocam.server.http

import java.io.OutputStreamWriter
import java.net.Socket
import java.util.concurrent.ExecutorService

class ResourceNotFoundHttpConnection(
    httpRequest: HttpRequest,
    socket: Socket,
    executor: ExecutorService,
    doOnClose: () -> Unit = {}
) : HttpConnection(httpRequest, socket, executor, doOnClose) {

    override fun writeResponse(writer: OutputStreamWriter): Boolean {
        timber.i("Sending 404")
        // The requested path is echoed into the page, so it is HTML-escaped first
        val path = httpRequest.path
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
        // A path such as /a<b appears in the page as /a&lt;b, so the browser shows it as text and
        // does not treat it as markup.
        val body = "<h1>Not Found</h1><p>Unable to find <b>$path</b> on this server</p>"
        writer.writeDefaultHeaders(404)
        writer.writeContentHeaders("text/html", body.length)
        writer.closeHeaders()
        writer.write(body)
        return true
    }
}
