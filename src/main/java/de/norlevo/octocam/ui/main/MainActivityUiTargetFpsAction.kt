/*
 * Returns a click handler cycling target FPS through 5 to 30, then infinite. For example, 12
 * becomes 15, and a value no option exceeds wraps to 5.
 */
package de.norlevo.octocam.ui.main

import de.norlevo.octocam.models.OctoCamSettings
import de.norlevo.octocam.repository.OctoCamSettingsRepository

fun targetFpsAction(infinite: Int, settings: OctoCamSettings): () -> Unit = {
    val options = listOf(5, 10, 15, 20, 25, 30, infinite)
    val nextOption = options.firstOrNull { it > settings.targetFps } ?: options.first()
    OctoCamSettingsRepository.update { it.copy(targetFps = nextOption) }
}
