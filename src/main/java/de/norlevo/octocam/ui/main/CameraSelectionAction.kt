/*
 * Callback that passes a CameraSelectionUpdateTransform, built from the captured settings and
 * camera count, to OctoCamSettingsRepository.update.
 */
package de.norlevo.octocam.ui.main

import de.norlevo.octocam.models.OctoCamSettings
import de.norlevo.octocam.repository.OctoCamSettingsRepository

internal class CameraSelectionAction(
    private val settings: OctoCamSettings,
    private val count: Int,
) : () -> Unit {
    override fun invoke() {
        OctoCamSettingsRepository.update(
            CameraSelectionUpdateTransform(settings, count)
        )
    }
}
