package de.norlevo.octocam.ui.main

import de.norlevo.octocam.models.OctoCamSettings
import de.norlevo.octocam.repository.OctoCamSettingsRepository

internal class ConnectionCountAction(
    private val infinite: Int,
    private val settings: OctoCamSettings,
) : () -> Unit {

    override fun invoke() {
        // The list must stay ascending for the step search to work. For example, 5 moves to 10,
        // and infinite or more moves back to 1.
        val options = listOf(1, 3, 5, 10, 20, infinite)
        // Move to the next larger option, wrapping around to the first one
        val next = options.firstOrNull { it > settings.maxConnections } ?: options.first()
        OctoCamSettingsRepository.update(
            ConnectionCountUpdateTransform(next)
        )
    }

}
