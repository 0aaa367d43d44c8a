/*
 * Callback that, each time it runs, passes an AutomaticLightsUpdateTransform built from the
 * captured settings snapshot to OctoCamSettingsRepository.update.
 */
package de.norlevo.octocam.ui.main

import de.norlevo.octocam.models.OctoCamSettings
import de.norlevo.octocam.repository.OctoCamSettingsRepository

internal class AutomaticLightsToggleAction(
    private val settings: OctoCamSettings,
) : () -> Unit {
    override fun invoke() {
        OctoCamSettingsRepository.update(
            AutomaticLightsUpdateTransform(settings)
        )
    }
}
