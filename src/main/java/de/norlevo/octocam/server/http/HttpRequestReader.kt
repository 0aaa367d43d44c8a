/*
 * Reads one HTTP request from a socket on the executor and passes it to handleRequest. Reading
 * starts as soon as the object is constructed. Header lines are read byte by byte up to the blank
 * line. The request line gives the method and path, the query is split with Android's Uri, and
 * headers go into a map. A body is read only when CONTENT-LENGTH is present. Any failure is logged
 * and answered with InternalErrorConnection.
 */
package de.norlevo.octocam.server.http

import android.net.Uri
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.regex.Pattern

class HttpRequestReader(
    private val socket: Socket,
    private val executor: ExecutorService,
    private val handleRequest: (HttpRequest) -> Unit,
) {

    /**
     * Captures the leading letters before the first space, for example "GET" from "GET /snap?x=1
     * HTTP/1.1".
     */
    private val methodPattern = Pattern.compile("^([a-zA-Z]+) ")
    /**
     * The greedy (.+) runs to the last whitespace, so "GET /snap?x=1 HTTP/1.1" yields "/snap?x=1".
     */
    private val pathPattern = Pattern.compile("^[a-zA-Z]+\\s+(.+)\\s")

    init {
        readRequest()
    }

    /**
     * The returned Future is not awaited, so the constructor returns while reading goes on.
     */
    private fun readRequest() = executor.submit {
        try {
            val lines = mutableListOf<String>()
            val input = socket.getInputStream()
            do {
                // Read a single line char by char up to and including the line break
                var line = ""
                do {
                    // Reading single bytes takes nothing past the header block from the stream,
                    // which leaves the body there for readBody; each byte becomes one char.
                    val read = input.read()
                    if (read == -1) throw IOException("Connection closed before request was complete")
                    val c = read.toChar()
                    line += c
                } while (c != '\n')
                // trim drops the CR and LF. The first line that is empty after trimming ends the
                // loop and is also added to lines.
                lines += line.trim()
            } while (line.isNotBlank())
            Timber.v("Request read:\n${lines.joinToString("\n")}")

            val request = lines.firstOrNull() ?: throw IllegalArgumentException("Request is empty")

            val methodMatcher = methodPattern.matcher(request)
            if (!methodMatcher.find() || methodMatcher.groupCount() < 1) {
                throw IllegalArgumentException("Unable to parse method from $request")
            }
            val method = methodMatcher.group(1)!!

            val pathMatcher = pathPattern.matcher(request)
            if (!pathMatcher.find() || pathMatcher.groupCount() < 1) {
                throw IllegalArgumentException("Unable to parse path from $request")
            }
            val pathAndQuery = pathMatcher.group(1)!!
            val uri = Uri.parse(pathAndQuery)

            val path = uri.path ?: "/"
            // Each parameter name maps to its first value; the names come from the same uri, so
            // the lookup returns a value.
            val query = uri.queryParameterNames.associateWith { uri.getQueryParameter(it)!! }
            val headers = lines
                .drop(1)
                .filter { it.isNotEmpty() }
                .map {
                    // Splitting on every colon and rejoining the rest keeps colons in values:
                    // "Host: cam:8080" gives HOST to "cam:8080".
                    val parts = it.split(":").map { it.trim() }
                    require(parts.size >= 2) { IllegalArgumentException("Splitting is less than 2 parts: '$it'") }
                    // Keys are uppercased; for duplicate header names, toMap keeps the last one.
                    parts[0].uppercase() to parts.drop(1).joinToString(":")
                }
                .toMap()

            val httpRequest = HttpRequest(method, path, query, headers, null)
            // A non-numeric value throws NumberFormatException, which the catch below handles.
            val contentLength = httpRequest.headers["CONTENT-LENGTH"]?.toInt()
            val finalRequest = if (contentLength != null) {
                Timber.i("Reading body ($contentLength bytes)")
                // The body is read from the same stream, starting right after the blank line.
                val bytes = readBody(socket.getInputStream(), contentLength)
                httpRequest.copy(body = bytes)
            } else {
                httpRequest
            }

            Timber.i("Received request: $httpRequest (hasBody=${finalRequest != httpRequest})")
            handleRequest(finalRequest)

        } catch (e: Exception) {
            Timber.e(e)
            InternalErrorConnection(socket, executor)
        }
    }

    private fun readBody(input: InputStream, length: Int): ByteArray {
        require(length >= 0) { "Invalid content length: $length" }
        val buffer = ByteArray(8192)
        // The starting capacity is capped at 8192, so a large declared length does not allocate
        // its full size up front.
        val out = ByteArrayOutputStream(minOf(length, buffer.size))
        var remaining = length
        while (remaining > 0) {
            val read = input.read(buffer, 0, minOf(buffer.size, remaining))
            // If the stream ends early, fewer than length bytes come back, with no error.
            if (read == -1) break
            out.write(buffer, 0, read)
            remaining -= read
        }
        return out.toByteArray()
    }
}
