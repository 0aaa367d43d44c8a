/*
 * Receives frames: the mediator fills byteBuffer, then calls onByteBufferUpdated, both on
 * imageExecutor.
 */
package de.norlevo.octocam.server.camera

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService

interface ImageSink {
    val byteBuffer: ByteArrayOutputStream
    val imageExecutor: ExecutorService
    fun onByteBufferUpdated(format: Bitmap.CompressFormat)
}
