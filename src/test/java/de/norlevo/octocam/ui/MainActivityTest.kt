/*
 * Launches MainActivity through ActivityScenario and checks its main flows with the Compose test
 * rule: starting and stopping the camera from the welcome screen, refusing the permission,
 * switching the light and opening the feedback sheet. clickText matches a substring, scrolls the
 * node into view and clicks it. waitForText polls the semantics tree through idleUntil instead of
 * asserting once, because the screen changes only after the service and camera state arrive.
 */
package de.norlevo.octocam.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.activeBoundUseCases
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import de.norlevo.octocam.AppTest
import de.norlevo.octocam.models.Resolution
import de.norlevo.octocam.repository.OctoCamSettingsRepository
import de.norlevo.octocam.ui.main.MainActivity
import de.norlevo.octocam.ui.main.MainActivityViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalAnimationApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun clickText(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    private fun waitForText(text: String) = idleUntil(text) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsTheAddressAndPreviewAndStopReturnsToTheWelcome() {
        // The permission is denied at launch so the welcome screen shows, then granted before the
        // start button is pressed.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        launch()
        compose.onNodeWithText("Welcome to OctoCam!").assertExists()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        clickText("Start camera")
        // The address text with port 5501 appears once the service reports its state.
        waitForText(":5501/")
        compose.onNodeWithText("http://", substring = true).assertTextContains(":5501/", substring = true)
        // The preview use case must be bound to CameraX while the service runs.
        idleUntil("the preview bound") { activeBoundUseCases().any { it is Preview } }
        clickText("Stop camera")
        waitForText("Welcome to OctoCam!")
    }

    @Test
    fun refusedPermissionShowsAToastAndCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        launch().onActivity {
            // Calls the permission callback directly with a denial instead of going through a
            // dialog.
            it.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals("Permissions not granted by the user.", ShadowToast.getTextOfLatestToast())
            assertTrue(it.isFinishing)
        }
    }

    @Test
    fun lightButtonSwitchesTheTorchAndItsDescription() {
        val scenario = launch()
        // Waiting for the address makes sure the service is running before the light is used.
        waitForText(":5501/")
        lateinit var state: LiveData<MainActivityViewModel.UiState>
        scenario.onActivity { state = ViewModelProvider(it)[MainActivityViewModel::class.java].state }
        // CameraX's own torch state for the first listed camera, compared below with what the view
        // model reports.
        val torch = ProcessCameraProvider.getInstance(app).get().availableCameraInfos[0].torchState
        // Maps the light's state to the button's content description: while the light is on, the
        // button offers to turn it off.
        val description = { lightOn: Boolean -> if (lightOn) "Turn light off" else "Turn light on" }
        for (on in listOf(true, false)) {
            // Clicks the button labelled for the opposite state; for on = true it is Turn light
            // on.
            compose.onNodeWithContentDescription(description(!on)).performClick()
            idleUntil("the light ${if (on) "on" else "off"}") {
                // All three must agree: the view model flag, the CameraX torch and the flipped
                // description.
                state.value?.serviceState?.lightsOn == on && (torch.value == TorchState.ON) == on &&
                    compose.onAllNodes(hasContentDescription(description(on))).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun feedbackButtonOpensTheFeedbackSheet() {
        launch()
        clickText("Send feedback")
        waitForText("Get in touch")
    }
}
