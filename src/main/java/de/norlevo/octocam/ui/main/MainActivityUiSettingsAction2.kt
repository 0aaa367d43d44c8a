/*
 * Action object whose invoke does nothing and returns Unit.
 */
package de.norlevo.octocam.ui.main

object SettingsAction2 : () -> Unit {
    override fun invoke() = Unit
}
