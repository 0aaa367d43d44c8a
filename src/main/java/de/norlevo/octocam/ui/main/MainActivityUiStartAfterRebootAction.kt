/*
 * Returns a click handler that saves the inverse of the captured start-after-boot flag through the
 * settings repository.
 */
package de.norlevo.octocam.ui.main

import de.norlevo.octocam.models.OctoCamSettings
import de.norlevo.octocam.repository.OctoCamSettingsRepository

fun startAfterRebootAction(settings: OctoCamSettings): () -> Unit = {
    OctoCamSettingsRepository.update { it.copy(startAfterBoot = !settings.startAfterBoot) }
}
