/*
 * Returns a copy of current with maxConnections replaced by nextOption and every other field kept.
 */
package de.norlevo.octocam.ui.main

import de.norlevo.octocam.models.OctoCamSettings

internal class ConnectionCountUpdateTransform(
    private val nextOption: Int,
) : (OctoCamSettings) -> OctoCamSettings {

    override fun invoke(current: OctoCamSettings) = current.copy(
        maxConnections = nextOption,
    )

}
