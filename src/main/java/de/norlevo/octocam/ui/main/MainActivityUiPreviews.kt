/*
 * Two design-time previews that render Layout inside the app theme, with streaming off and then
 * on. Each uses an otherwise default UiState, and apart from startStream every callback keeps its
 * constructor default.
 */
package de.norlevo.octocam.ui.main

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import de.norlevo.octocam.ui.theme.OctoCamTheme

@ExperimentalAnimationApi
@Preview(showSystemUi = true)
@Composable
fun Preview_MainActivity_StreamStopped() {
    OctoCamTheme {
        // startStream is a no-op so the preview shows layout without starting anything.
        MainActivityUi(startStream = {}).Layout(
            uiState = MainActivityViewModel.UiState(streamActive = false)
        )
    }
}

@ExperimentalAnimationApi
@Preview(showSystemUi = true)
@Composable
fun Preview_MainActivity_StreamStarted() {
    OctoCamTheme {
        // With streamActive true, the preview box and the Stop camera button take the place of
        // Start camera.
        MainActivityUi(startStream = {}).Layout(
            uiState = MainActivityViewModel.UiState(streamActive = true)
        )
    }
}
