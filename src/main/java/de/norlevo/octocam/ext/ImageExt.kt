package de.norlevo.octocam.ext

import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image
import java.io.OutputStream

private const val JPEG_QUALITY = 80

/**
 * Encodes a YUV_420_888 image as JPEG. The pixels go through a Bitmap, reading each plane with its
 * own row and pixel stride; chroma planes are subsampled by two in both directions.
 */
fun Image.toJpeg(out: OutputStream) {
    val (yPlane, uPlane, vPlane) = planes
    val pixels = IntArray(width * height)
    for (row in 0 until height) {
        for (col in 0 until width) {
            val y = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xff
            val u = (uPlane.buffer.get((row / 2) * uPlane.rowStride + (col / 2) * uPlane.pixelStride).toInt() and 0xff) - 128
            val v = (vPlane.buffer.get((row / 2) * vPlane.rowStride + (col / 2) * vPlane.pixelStride).toInt() and 0xff) - 128
            pixels[row * width + col] = Color.rgb(
                (y + 1.402f * v).toInt().coerceIn(0, 255),
                (y - 0.344136f * u - 0.714136f * v).toInt().coerceIn(0, 255),
                (y + 1.772f * u).toInt().coerceIn(0, 255),
            )
        }
    }
    Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
}
