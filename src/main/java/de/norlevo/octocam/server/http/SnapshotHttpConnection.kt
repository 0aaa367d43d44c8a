/*
 * Answers with a single JPEG. writeResponse only registers for the next frame, and the frame
 * callback writes the status line, headers and buffered image in one go, then closes whether or
 * not the write succeeded.
 */
package de.norlevo.octocam.server.http

import android.graphics.Bitmap
import de.norlevo.octocam.server.camera.ImageMediator
import java.io.OutputStreamWriter
import java.net.Socket
import java.util.concurrent.ExecutorService

/**
 * Answers one JPEG of the next frame and closes.
 */
class SnapshotHttpConnection(
    httpRequest: HttpRequest,
    socket: Socket,
    executor: ExecutorService,
    doOnClose: () -> Unit
) : ImageSinkHttpConnection(httpRequest, socket, executor, doOnClose) {

    override fun writeResponse(writer: OutputStreamWriter): Boolean {
        ImageMediator.registerForNextImage(this)
        // Nothing is written yet; the reply goes out later from onByteBufferUpdated.
        return false
    }

    override fun onByteBufferUpdated(format: Bitmap.CompressFormat) {
        try {
            val writer = OutputStreamWriter(output, Charsets.UTF_8)
            writer.writeDefaultHeaders(200)
            writer.writeContentHeaders("image/jpeg", byteBuffer.size())
            writer.closeHeaders()
            // The text writer is flushed before the raw bytes go to output, so the headers reach
            // the stream ahead of the image.
            writer.flush()
            byteBuffer.writeTo(output)
            output.flush()
        } catch (e: Exception) {
            timber.i("Client went away: ${e.message}")
        } finally {
            // Closing in finally means a snapshot connection ends after its one frame, even when
            // the client has already gone.
            close()
        }
    }
}
