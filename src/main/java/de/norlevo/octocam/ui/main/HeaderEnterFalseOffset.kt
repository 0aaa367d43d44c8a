/*
 * Negates the received height, so the entering header starts above its place.
 */
package de.norlevo.octocam.ui.main

internal object HeaderEnterFalseOffset : (Int) -> Int {
    override fun invoke(bottom: Int) = -bottom
}
