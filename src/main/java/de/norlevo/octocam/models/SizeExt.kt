/*
 * Sums absolute width and height gaps, so 640x480 against 320x240 gives 560.
 */
package de.norlevo.octocam.models

import android.util.Size
import kotlin.math.abs

fun Size.differenceTo(other: Size) = abs(height - other.height) + abs(width - other.width)
