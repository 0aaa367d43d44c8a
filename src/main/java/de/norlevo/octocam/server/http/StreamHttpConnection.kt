/*
 * Sends MJPEG as multipart/x-mixed-replace. The headers go out once, then each frame callback
 * writes one JPEG part and registers again for the next frame. The stream is therefore a chain of
 * one-shot registrations. A write failure closes the connection and ends the chain.
 */
package de.norlevo.octocam.server.http

import android.graphics.Bitmap
import de.norlevo.octocam.server.camera.ImageMediator
import java.io.OutputStreamWriter
import java.net.Socket
import java.util.concurrent.ExecutorService

/**
 * Streams MJPEG: one JPEG part per frame until the client goes away.
 */
class StreamHttpConnection(
    httpRequest: HttpRequest,
    socket: Socket,
    executor: ExecutorService,
    doOnClose: () -> Unit
) : ImageSinkHttpConnection(httpRequest, socket, executor, doOnClose) {

    companion object {
        private const val BOUNDARY = "OctoCamFrame"
    }

    override fun writeResponse(writer: OutputStreamWriter): Boolean {
        writer.writeDefaultHeaders(200)
        writer.write("Content-Type: multipart/x-mixed-replace; boundary=$BOUNDARY$NL")
        writer.closeHeaders()
        // Flushed before registering, so the headers go out before the first part
        writer.flush()
        ImageMediator.registerForNextImage(this)
        return false
    }

    override fun onByteBufferUpdated(format: Bitmap.CompressFormat) {
        try {
            val writer = OutputStreamWriter(output, Charsets.UTF_8)
            // Each part is the boundary line, its content headers, a blank line, the JPEG bytes
            // and a trailing newline before the next boundary.
            writer.write("--$BOUNDARY$NL")
            writer.writeContentHeaders("image/jpeg", byteBuffer.size())
            writer.closeHeaders()
            writer.flush()
            byteBuffer.writeTo(output)
            writer.write(NL)
            writer.flush()
            // Registration lasts for one frame only, so the chain ends here once the connection is
            // no longer active.
            if (isActive) ImageMediator.registerForNextImage(this)
        } catch (e: Exception) {
            timber.i("Client went away: ${e.message}")
            // Only a failed write closes here; a successful part leaves the connection open for
            // the next frame.
            close()
        }
    }
}
