/*
 * Base for connections answered with camera frames. Each connection supplies its own output buffer
 * and its own single-thread executor as an ImageSink. close unregisters from ImageMediator, stops
 * that executor and then runs the base close.
 */
package de.norlevo.octocam.server.http

import de.norlevo.octocam.server.camera.ImageMediator
import de.norlevo.octocam.server.camera.ImageSink
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A connection that is answered with the camera's frames, which ImageMediator hands to it.
 */
abstract class ImageSinkHttpConnection(
    httpRequest: HttpRequest,
    socket: Socket,
    executor: ExecutorService,
    doOnClose: () -> Unit
) : HttpConnection(httpRequest, socket, executor, doOnClose), ImageSink {

    override val byteBuffer = ByteArrayOutputStream()
    override val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun close() {
        // Unregisters before the executor shuts down, so the mediator has dropped this sink by the
        // time its executor stops taking tasks.
        ImageMediator.unregisterForNextImage(this)
        imageExecutor.shutdown()
        super.close()
    }
}
