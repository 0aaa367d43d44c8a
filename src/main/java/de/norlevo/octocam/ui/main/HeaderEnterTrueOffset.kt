/*
 * Returns the received height unchanged, so the entering header starts below.
 */
package de.norlevo.octocam.ui.main

internal object HeaderEnterTrueOffset : (Int) -> Int {
    override fun invoke(bottom: Int) = bottom
}
