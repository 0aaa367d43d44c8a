/*
 * Returns the received height unchanged, so the leaving header moves downward.
 */
package de.norlevo.octocam.ui.main

internal object HeaderExitFalseOffset : (Int) -> Int {
    override fun invoke(bottom: Int) = bottom
}
