/*
 * Two preview lambdas render MainActivityUi.Layout with fixed UiState values. One shows a running
 * stream with a filled-in ServiceState built from sample values, and one shows a stopped stream
 * with default settings.
 */
package de.norlevo.octocam.ui.main

import androidx.compose.runtime.Composable
import de.norlevo.octocam.models.NetworkAddress
import de.norlevo.octocam.models.OctoCamSettings
import de.norlevo.octocam.models.ServiceState

class ComposableSingletonsMainActivityUiKt {
    companion object {
        @JvmField
        val streamStartedPreview: @Composable () -> Unit = {
            MainActivityUi().Layout(
                MainActivityViewModel.UiState(
                    true,
                    OctoCamSettings(),
                    ServiceState(listOf(NetworkAddress(10, "octocam-3fd.local")), 5501, "http", 2, true)
                )
            )
        }
        /**
         * Leaves out the ServiceState argument, so the stopped layout is drawn without service
         * details.
         */
        @JvmField
        val streamStoppedPreview: @Composable () -> Unit = {
            MainActivityUi().Layout(MainActivityViewModel.UiState(false, OctoCamSettings()))
        }
    }
}
