/*
 * Returns a click handler that stores the resolution after the captured settings' resolution
 * through the settings repository.
 */
package de.norlevo.octocam.ui.main

import de.norlevo.octocam.models.OctoCamSettings
import de.norlevo.octocam.repository.OctoCamSettingsRepository

fun resolutionSettingAction(settings: OctoCamSettings): () -> Unit = {
    OctoCamSettingsRepository.update { it.copy(streamResolution = settings.streamResolution.getNext()) }
}
