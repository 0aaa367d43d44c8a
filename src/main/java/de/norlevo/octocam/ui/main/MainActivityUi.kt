/*
 * Main Compose screen. Screen turns the view model's state LiveData into Compose state and hands
 * each value to Layout. Layout draws the header, the camera preview with a torch toggle while
 * streaming, the start or stop button, the settings buttons and a feedback button. User actions
 * leave only through the constructor callbacks. mutablePreview is internal, so code in this module
 * can publish a Preview while others can only observe it through preview.
 */
package de.norlevo.octocam.ui.main

import android.hardware.camera2.CameraManager
import androidx.camera.core.Preview
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import de.norlevo.octocam.R
import de.norlevo.octocam.ui.base.Buttons
import de.norlevo.octocam.ui.base.SettingsButton
import de.norlevo.octocam.ui.theme.Margin10
import de.norlevo.octocam.ui.theme.Margin20
import de.norlevo.octocam.ui.theme.Margin5
import de.norlevo.octocam.ui.theme.screenMargins

class MainActivityUi(
    val startStream: () -> Unit = NoOpAction1,
    val stopStream: () -> Unit = NoOpAction2,
    val showInstructions: () -> Unit = NoOpAction3,
    val sendFeedback: () -> Unit = NoOpAction4,
    val setLightOn: (Boolean) -> Unit = NoOpBooleanAction,
) {

    companion object {
        /**
         * The value of target fps and max connections that stands for no limit.
         */
        const val INFINITE = Int.MAX_VALUE
    }

    internal val mutablePreview = MutableLiveData<Preview>()
    val preview: LiveData<Preview> = mutablePreview

    @Composable
    fun Screen(viewModel: MainActivityViewModel) {
        // Starts from the LiveData's current value, or from a default UiState when none is set
        // yet, so Layout never receives null.
        val uiState = viewModel.state.observeAsState(viewModel.state.value ?: MainActivityViewModel.UiState())
        Layout(uiState.value)
    }

    @OptIn(ExperimentalAnimationApi::class)
    @Composable
    fun Layout(uiState: MainActivityViewModel.UiState) {
        val settings = uiState.settings
        val context = LocalContext.current
        // Uses the framework's camera2 CameraManager, not the service class of the same name. The
        // count is read once and kept by remember; a missing service or id list gives 0.
        val cameraCount = remember { context.getSystemService(CameraManager::class.java)?.cameraIdList?.size ?: 0 }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(screenMargins),
            verticalArrangement = Arrangement.spacedBy(Margin10),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Keyed on streamActive, so the header animates between its started and stopped forms
            // whenever streaming starts or stops.
            AnimatedContent(uiState.streamActive, transitionSpec = HeaderContentTransform, content = headerContent(uiState, this@MainActivityUi))
            if (uiState.streamActive) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(3 / 4f)
                        .clip(MaterialTheme.shapes.large)
                ) {
                    AndroidView(factory = streamPreviewFactory(this@MainActivityUi), modifier = Modifier.fillMaxSize())
                    // A null service state counts as off, so the first tap asks for the light to
                    // turn on.
                    val lightsOn = uiState.serviceState?.lightsOn == true
                    IconButton(
                        onClick = { setLightOn(!lightsOn) },
                        modifier = Modifier.align(Alignment.TopEnd).padding(Margin5),
                        content = lightButtonIcon(lightsOn)
                    )
                }
                Buttons.PrimaryButton(text = "Stop camera", onClick = stopStream)
            } else {
                Buttons.PrimaryButton(text = "Start camera", onClick = startStream)
            }
            val onOff = { on: Boolean -> if (on) "on" else "off" }
            // A target FPS of 30 shows "30", and INFINITE shows "unlimited".
            val limit = { value: Int -> if (value == INFINITE) "unlimited" else value.toString() }
            SettingsItem(android.R.drawable.ic_menu_crop, "Resolution: ${settings.streamResolution.getLabel()}", resolutionSettingAction(settings))
            SettingsItem(android.R.drawable.ic_menu_recent_history, "Target FPS: ${limit(settings.targetFps)}", targetFpsAction(INFINITE, settings))
            SettingsItem(android.R.drawable.ic_menu_share, "Max connections: ${limit(settings.maxConnections)}", ConnectionCountAction(INFINITE, settings))
            // cameraId is zero-based but shown one-based, so id 0 with two cameras reads "Camera:
            // 1 of 2".
            SettingsItem(android.R.drawable.ic_menu_camera, "Camera: ${settings.cameraId + 1} of $cameraCount", CameraSelectionAction(settings, cameraCount))
            SettingsItem(R.drawable.ic_round_flashlight_on_24, "Automatic lights: ${onOff(settings.automaticLights)}", AutomaticLightsToggleAction(settings))
            SettingsItem(android.R.drawable.ic_lock_power_off, "Start after reboot: ${onOff(settings.startAfterBoot)}", startAfterRebootAction(settings))
            Buttons.PrimaryButton(text = "Send feedback", modifier = Modifier.padding(top = Margin20), onClick = sendFeedback)
        }
    }

    @Composable
    private fun SettingsItem(icon: Int, text: String, onClick: () -> Unit) {
        // fillMaxWidth lines every settings button up at the column's full width.
        SettingsButton(icon = painterResource(icon), text = text, modifier = Modifier.fillMaxWidth(), onClick = onClick)
    }
}
