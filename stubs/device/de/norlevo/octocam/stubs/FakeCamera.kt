// Stand-in for the phone's camera device, which Robolectric does not have. It adds a back camera with a
// torch to Robolectric's camera service, so that CameraX opens and binds it for real, and while an
// ImageAnalysis is bound it hands that analysis YUV_420_888 frames made from `picture`, one at a time,
// as CameraX's image reader would (a new frame once the previous one is closed).
package de.norlevo.octocam.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.deliverFrame
import androidx.camera.lifecycle.activeBoundUseCases
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

object FakeCamera {

    private val sizes = listOf(Size(320, 240), Size(640, 480), Size(1280, 960), Size(1600, 1200))
    private val frameInFlight = AtomicBoolean(false)
    private var pump: Thread? = null

    /** What the camera sees; frames made after a change show the new picture. */
    @Volatile
    var picture: Bitmap = solidPicture(Color.GRAY)

    fun install(context: Context, cameraId: String = "0") {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val map = StreamConfigurationMapBuilder.newBuilder().apply {
            // HAL formats: BLOB (JPEG), IMPLEMENTATION_DEFINED (PRIVATE) and YCbCr_420_888
            for (format in listOf(0x21, 0x22, 0x23)) {
                sizes.forEach { addOutputSize(format, it) }
            }
        }.build()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90) // a phone's back camera
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(cameraId, characteristics)
    }

    /** Starts handing frames to bound analyses, about `fps` a second, on a daemon thread. */
    fun startFrames(fps: Int = 30) {
        if (pump != null) return
        frameInFlight.set(false)
        pump = Thread {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    Thread.sleep(1000L / fps)
                } catch (e: InterruptedException) {
                    break
                }
                deliverNextFrame()
            }
        }.apply { isDaemon = true; name = "FakeCamera"; start() }
    }

    fun stopFrames() {
        pump?.interrupt()
        pump = null
    }

    private fun deliverNextFrame() {
        val analysis = runCatching { activeBoundUseCases() }.getOrNull()?.filterIsInstance<ImageAnalysis>()?.firstOrNull() ?: return
        if (!frameInFlight.compareAndSet(false, true)) return
        val size = analysis.resolutionInfo?.resolution ?: sizes[1]
        // An analysis that is going away may refuse the frame or fail on it: the frame is dropped
        val delivered = runCatching { analysis.deliverFrame(YuvImage(picture, size.width, size.height) { frameInFlight.set(false) }) }
        if (!delivered.getOrDefault(false)) frameInFlight.set(false)
    }

    fun solidPicture(color: Int): Bitmap = Bitmap.createBitmap(IntArray(64 * 48) { color }, 64, 48, Bitmap.Config.ARGB_8888)

    /**
     * A YUV_420_888 frame of the picture scaled to width x height: a full Y plane, and U and V
     * interleaved at half resolution (pixel stride 2), as many camera HALs deliver them.
     */
    private class YuvImage(picture: Bitmap, private val w: Int, private val h: Int, private val onClose: () -> Unit) : Image() {
        private val timestamp = System.nanoTime()
        private val yBuffer = ByteArray(w * h)
        private val vuBuffer = ByteArray(w * h / 2)

        init {
            val pixels = IntArray(picture.width * picture.height)
            picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
            for (row in 0 until h) for (col in 0 until w) {
                val p = pixels[(row * picture.height / h) * picture.width + col * picture.width / w]
                val r = Color.red(p); val g = Color.green(p); val b = Color.blue(p)
                yBuffer[row * w + col] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
                if (row % 2 == 0 && col % 2 == 0) {
                    val i = (row / 2) * w + col
                    vuBuffer[i] = (0.5 * r - 0.418688 * g - 0.081312 * b + 128).toInt().coerceIn(0, 255).toByte()
                    vuBuffer[i + 1] = (-0.168736 * r - 0.331264 * g + 0.5 * b + 128).toInt().coerceIn(0, 255).toByte()
                }
            }
        }

        private val planes = arrayOf(
            YuvPlane(ByteBuffer.wrap(yBuffer), w, 1),
            YuvPlane(ByteBuffer.wrap(vuBuffer, 1, vuBuffer.size - 1).slice(), w, 2),
            YuvPlane(ByteBuffer.wrap(vuBuffer).slice(), w, 2),
        )

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(*planes)
        override fun close() = onClose()
    }

    private class YuvPlane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer.duplicate()
    }
}
