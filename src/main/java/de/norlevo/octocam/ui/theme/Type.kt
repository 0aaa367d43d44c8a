/*
 * Default Material typography, used unchanged by OctoCamTheme.
 */
package de.norlevo.octocam.ui.theme

import androidx.compose.material.Typography

val typography = Typography()
