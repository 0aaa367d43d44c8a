/*
 * Base class for sending one HTTP response on an accepted socket. sendResponse runs on the
 * executor: it sets the read timeout and linger, wraps the output in a buffer, then submits
 * writeResponse as a second task and waits up to RESPONSE_TIMEOUT_MS for it. A true result flushes
 * and closes; false flushes and leaves the socket open, with output and connectionScope left for
 * later writes. Any exception is logged and answered through InternalErrorConnection. Subclasses
 * write headers in order: writeDefaultHeaders, writeContentHeaders, closeHeaders, then the body.
 */
package de.norlevo.octocam.server.http

import de.norlevo.octocam.BuildConfig
import de.norlevo.octocam.logging.TaggedTree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import timber.log.Timber
import java.io.BufferedOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

abstract class HttpConnection(
    val httpRequest: HttpRequest,
    private val socket: Socket,
    private val executor: ExecutorService,
    private val doOnClose: () -> Unit
) {

    companion object {
        /**
         * Every header line ends with a bare LF rather than CRLF.
         */
        const val NL = "\n"

        private const val CONNECT_TIMEOUT_MS = 2000L
        private const val RESPONSE_TIMEOUT_MS = 2000L
        /**
         * Shared by all instances; each new connection takes the next value, so ids run 0, 1, 2
         * and so on.
         */
        private var connectionCounter = 0
        @JvmStatic
        protected val LINGER_TIMEOUT_MS = 2000
    }

    protected val connectionId = connectionCounter++
    val tag = "HttpConnection[$connectionId]"
    protected val timber = TaggedTree(tag)
    /**
     * Lets the teardown in close run at most once, even when several threads call it.
     */
    private val wasClosed = AtomicBoolean(false)
    private val connectionJob = SupervisorJob()
    /**
     * Coroutines that subclasses launch here run on the main thread and are cancelled when close
     * cancels connectionJob.
     */
    protected val connectionScope = CoroutineScope(connectionJob + Dispatchers.Main.immediate)
    /**
     * Assigned in sendResponse before writeResponse runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var output: OutputStream
    val isActive
        get() = !wasClosed.get()

    fun sendResponse() {
        executor.execute {
            try {
                // soTimeout limits how long a blocking read on this socket waits.
                socket.soTimeout = CONNECT_TIMEOUT_MS.toInt()
                // setSoLinger takes seconds
                socket.setSoLinger(true, LINGER_TIMEOUT_MS / 1000)
                // An existing buffered stream is reused; otherwise the 8192-byte buffer holds
                // writes until a flush or until it fills.
                output = socket.getOutputStream().let {
                    if (it is BufferedOutputStream) it else BufferedOutputStream(it, 8192)
                }
                // get blocks the outer task; after 2000 ms a TimeoutException goes to the catch
                // below, while the inner task itself is not cancelled.
                executor.submit {
                    val writer = OutputStreamWriter(output, Charsets.UTF_8)
                    // The flush comes before close so the buffered response reaches the client
                    // before the socket shuts.
                    if (writeResponse(writer)) {
                        timber.i("Response written, closing")
                        writer.flush()
                        close()
                    } else {
                        timber.i("Connection is requested to be kept open")
                        // Headers written so far are pushed out; the socket stays open until
                        // something calls close.
                        writer.flush()
                    }
                }.get(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                Timber.e(e)
                // The fallback error response goes out on the same socket.
                InternalErrorConnection(socket, executor, doOnClose)
            }
        }
    }

    /**
     * @return true to close the connection, false to leave socket open and response will follow
     */
    abstract fun writeResponse(writer: OutputStreamWriter): Boolean

    protected fun OutputStreamWriter.writeDefaultHeaders(code: Int) {
        timber.i("Sending $code")
        // Unmapped codes fall back to the 500 text, so 403 is sent as "403 Internal Server Error".
        val statusText = when (code) {
            200 -> "OK"
            500 -> "Internal Server Error"
            404 -> "Not Found"
            503 -> "Service Unavailable"
            else -> "Internal Server Error"
        }

        // Status line, for example "HTTP/1.1 404 Not Found".
        write("HTTP/1.1 $code $statusText$NL")
        write("Cache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0$NL")
        write("Connection: close$NL")
        write("Expires: -1$NL")
        write("Access-Control-Allow-Origin: *$NL")
        write("Server: OctoCam;${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})$NL")
        write("Pragma: no-cache$NL")
    }

    /**
     * HTTP reads Content-Length as a byte count, so length must count bytes, not characters.
     */
    protected fun OutputStreamWriter.writeContentHeaders(mimeType: String, length: Int) {
        write("Content-Length: $length$NL")
        write("Content-Type: $mimeType$NL")
    }

    /**
     * The empty line ends the header block; anything written after it is the body.
     */
    protected fun OutputStreamWriter.closeHeaders() {
        write(NL)
    }

    open fun close() {
        // Only the first caller gets past compareAndSet; later calls do nothing.
        if (wasClosed.compareAndSet(false, true)) {
            timber.i("Closing")
            connectionJob.cancel()
            // doOnClose runs before the socket is closed, so it still runs if socket.close throws.
            doOnClose()
            try {
                socket.close()
            } catch (e: Exception) {
                // Errors from closing the socket are logged and not rethrown.
                Timber.e(e)
            }
        }
    }
}
