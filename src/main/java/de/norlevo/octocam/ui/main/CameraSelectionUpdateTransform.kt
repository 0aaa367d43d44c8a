/*
 * Moves cameraId forward cyclically from the snapshot: cameraId 2 with count 3 gives 0, and count
 * 0 throws ArithmeticException.
 */
package de.norlevo.octocam.ui.main

import de.norlevo.octocam.models.OctoCamSettings

internal class CameraSelectionUpdateTransform(
    private val settings: OctoCamSettings,
    private val count: Int,
) : (OctoCamSettings) -> OctoCamSettings {

    override fun invoke(current: OctoCamSettings) = current.copy(
        cameraId = (settings.cameraId + 1) % count
    )

}
