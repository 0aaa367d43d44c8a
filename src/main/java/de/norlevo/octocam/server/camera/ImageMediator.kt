/*
 * Acts as a CameraX analyzer that hands the next camera frame, JPEG-encoded, to every sink that
 * asked for it, then forgets those sinks, so one registration yields one frame. For each frame,
 * analyze stores the frame size in the settings and sleeps 100 ms when no sink waits. Otherwise it
 * encodes into a shared buffer, submits a copy to each sink's own executor, and rate-limits toward
 * the configured fps. The lock guards the sink list, and the proxy is closed on every path.
 */
package de.norlevo.octocam.server.camera

import android.graphics.Bitmap
import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import de.norlevo.octocam.ext.toJpeg
import de.norlevo.octocam.repository.OctoCamSettingsRepository
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import timber.log.Timber

object ImageMediator : ImageAnalysis.Analyzer {

    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val lock = ReentrantLock()
    /**
     * Reused for every frame and reset before each encode.
     */
    private val byteBuffer = ByteArrayOutputStream()
    private val fpsCounter = FpsCounter("ImageMediator")
    private val waitingSinks = mutableListOf<ImageSink>()

    /**
     * Read per frame, so a changed target applies immediately.
     */
    private val targetFrameRate get() = OctoCamSettingsRepository.value.targetFps

    fun registerForNextImage(sink: ImageSink) = lock.withLock {
        waitingSinks.add(sink)
    }

    fun unregisterForNextImage(sink: ImageSink) = lock.withLock {
        Timber.i("Removing $sink as sink")
        waitingSinks.remove(sink)
    }

    override fun analyze(imageProxy: ImageProxy) {
        try {
            // The settings setter skips the write when the size is unchanged, so this persists
            // only on a new resolution.
            OctoCamSettingsRepository.update {
                it.copy(lastImageWidth = imageProxy.width, lastImageHeight = imageProxy.height)
            }

            // No one wants that image? Sleep at least.
            if (waitingSinks.isEmpty()) {
                Timber.v("No waiting sinks, throttling")
                Thread.sleep(100)
                return
            }

            // Someone wants our generated image!
            Timber.v("Forwarding image to all waiting sinks")
            imageProxy.image?.let { image ->
                writeToAllStreams(compressImage(image))
            }
            rateLimit()
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            // CameraX delivers no further frames to this analyzer until the proxy is closed.
            imageProxy.close()
        }
    }

    private fun rateLimit() {
        fpsCounter.recordFrame()
        fpsCounter.throttle(targetFrameRate)
    }

    /**
     * Leaves the encoded bytes in byteBuffer for writeToAllStreams and returns only their format.
     */
    private fun compressImage(image: Image): Bitmap.CompressFormat {
        val start = System.currentTimeMillis()
        byteBuffer.reset()
        image.toJpeg(byteBuffer)
        val time = System.currentTimeMillis() - start

        Timber.v("Compressed image with ${image.width}x${image.height}px in ${time}ms")
        return Bitmap.CompressFormat.JPEG
    }

    private fun writeToAllStreams(format: Bitmap.CompressFormat) {
        lock.withLock {
            // Sinks copy from this frame's own bytes, which the next encode does not reset
            val frame = byteBuffer.toByteArray()
            waitingSinks.map {
                try {
                    // Copying happens on the sink's executor, so a slow sink does not hold up the
                    // camera thread.
                    it.imageExecutor.submit {
                        it.byteBuffer.reset()
                        it.byteBuffer.write(frame)
                        it.onByteBufferUpdated(format)
                    }
                } catch (e: Exception) {
                    // A rejected submission is only logged, and that sink is still dropped by the
                    // clear below.
                    Timber.w("Failed to submit image")
                }
            }.also {
                // Sinks must register again to receive the following frame.
                waitingSinks.clear()
            }
        }
    }
}
