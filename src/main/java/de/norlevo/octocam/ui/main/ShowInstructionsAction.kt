/*
 * Forwards each call to ui.showInstructions, which is read again on every invocation.
 */
package de.norlevo.octocam.ui.main

internal class ShowInstructionsAction(
    private val ui: MainActivityUi,
) : () -> Unit {
    override fun invoke() {
        ui.showInstructions.invoke()
    }
}
