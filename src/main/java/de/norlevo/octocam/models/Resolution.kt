/*
 * Lists four stream resolutions with pixel sizes adjusted for display rotation, display labels,
 * and cycling through them in declaration order.
 */
package de.norlevo.octocam.models

import android.util.Size
import android.view.Surface

enum class Resolution {
    Low, Medium, High, Ultra;

    // Landscape rotations keep the size, all others swap width and height
    fun size(orientation: Int) = when (this) {
        Low -> Size(320, 240)
        Medium -> Size(640, 480)
        High -> Size(1280, 960)
        Ultra -> Size(1600, 1200)
    }.let { if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) it else Size(it.height, it.width) }

    fun getLabel() = when (this) {
        Low -> "Low"
        Medium -> "Medium"
        High -> "High"
        Ultra -> "Ultra"
    }

    /**
     * Wraps by modulo, so Ultra at index 3 gives (3 + 1) % 4 = 0, which is Low.
     */
    fun getNext() = values()[(values().indexOf(this) + 1) % values().size]
}
