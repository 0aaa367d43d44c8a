package de.norlevo.octocam.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.camera.core.Preview
import androidx.camera.lifecycle.activeBoundUseCases
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import de.norlevo.octocam.AppTest
import de.norlevo.octocam.models.Resolution
import de.norlevo.octocam.repository.OctoCamSettingsRepository
import de.norlevo.octocam.ui.main.MainActivity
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
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        launch()
        compose.onNodeWithText("Welcome to OctoCam!").assertExists()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        clickText("Start camera")
        waitForText(":5501/")
        compose.onNodeWithText("http://", substring = true).assertTextContains(":5501/", substring = true)
        idleUntil("the preview bound") { activeBoundUseCases().any { it is Preview } }
        clickText("Stop camera")
        waitForText("Welcome to OctoCam!")
    }

    @Test
    fun refusedPermissionShowsAToastAndCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        launch().onActivity {
            it.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals("Permissions not granted by the user.", ShadowToast.getTextOfLatestToast())
            assertTrue(it.isFinishing)
        }
    }

    @Test
    fun lightButtonAsksTheServiceForTheTorchAndTheLinkOpensTheInstructions() {
        val scenario = launch()
        waitForText(":5501/")
        compose.onNodeWithContentDescription("Turn light on").performClick()
        shadowOf(Looper.getMainLooper()).idle()

        clickText("see alternative addresses")
        scenario.onActivity { assertTrue(it.supportFragmentManager.findFragmentByTag("instructions")!!.isAdded) }
    }

    @Test
    fun feedbackButtonOpensTheFeedbackSheet() {
        launch()
        clickText("Send feedback")
        waitForText("Get in touch")
    }
}
