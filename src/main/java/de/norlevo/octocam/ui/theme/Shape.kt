/*
 * Material shape set where small components get fully rounded pill corners (an integer means 50
 * percent), and medium and large get fixed 10 and 20 dp radii.
 */
package de.norlevo.octocam.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Shapes
import androidx.compose.ui.unit.dp

val Shapes = Shapes(
    small = RoundedCornerShape(50),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(20.dp)
)
