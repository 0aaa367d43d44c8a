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
        // The activity is constructed only to reach ActivityContent; startStream is a no-op so the
        // preview shows layout without starting anything.
        MainActivity().ActivityContent(
            uiState = MainActivityViewModel.UiState(streamActive = false),
            startStream = {}
        )
    }
}

@ExperimentalAnimationApi
@Preview(showSystemUi = true)
@Composable
fun Preview_MainActivity_StreamStarted() {
    OctoCamTheme {
        MainActivity().ActivityContent(
            uiState = MainActivityViewModel.UiState(streamActive = true),
            startStream = {}
        )
    }
}
