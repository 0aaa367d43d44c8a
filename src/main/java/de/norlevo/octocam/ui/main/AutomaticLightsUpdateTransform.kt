/*
 * Returns a copy of current whose automaticLights is the inverse of the captured snapshot's value,
 * not of current's.
 */
package de.norlevo.octocam.ui.main

import de.norlevo.octocam.models.OctoCamSettings

internal class AutomaticLightsUpdateTransform(
    private val settings: OctoCamSettings,
) : (OctoCamSettings) -> OctoCamSettings {

    override fun invoke(current: OctoCamSettings) = current.copy(
        automaticLights = !settings.automaticLights
    )

}
