/*
 * Shared no-argument callback with no effect; invoking it only returns Unit.
 */
package de.norlevo.octocam.ui.main

internal object NoOpAction2 : () -> Unit {
    override fun invoke() = Unit
}
