/*
 * Negates the received height, so the leaving header moves upward out of view.
 */
package de.norlevo.octocam.ui.main

internal object HeaderExitTrueOffset : (Int) -> Int {
    override fun invoke(bottom: Int) = -bottom
}
