package de.norlevo.octocam.ui.main

/**
 * Shared Boolean callback that ignores the passed value and returns Unit.
 */
internal object NoOpBooleanAction : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
