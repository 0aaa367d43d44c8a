/*
 * Checks the settings buttons on the main screen and that concurrent settings updates are not
 * lost. The first test seeds known values, clicks each button and waits for its new label before
 * reading the stored settings. The second test races many repository updates from two threads.
 */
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
class SettingsButtonsTest : AppTest() {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun clickText(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    private fun waitForText(text: String) = idleUntil(text) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun settingsButtonsStepTheirValueAndSaveIt() {
        // Starting at the top values shows each button wrapping around: Ultra steps to Low, and 30
        // FPS and 20 connections step to unlimited and then to the lowest value.
        OctoCamSettingsRepository.update { it.copy(streamResolution = Resolution.Ultra, targetFps = 30, maxConnections = 20) }
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Resolution: Ultra")
        clickText("Resolution: Ultra")
        waitForText("Resolution: Low")
        clickText("Target FPS: 30")
        waitForText("Target FPS: unlimited")
        clickText("Target FPS: unlimited")
        waitForText("Target FPS: 5")
        clickText("Max connections: 20")
        waitForText("Max connections: unlimited")
        clickText("Max connections: unlimited")
        waitForText("Max connections: 1")
        // With one camera, stepping the camera keeps id 0, so no new label is waited for.
        clickText("Camera: 1 of 1")
        clickText("Automatic lights: off")
        waitForText("Automatic lights: on")
        clickText("Start after reboot: off")
        waitForText("Start after reboot: on")
        val settings = OctoCamSettingsRepository.value
        // Expected: Low, 5 FPS, 1 connection, camera 0, and both switches on.
        assertEquals(listOf(Resolution.Low, 5, 1, 0, true, true), with(settings) {
            listOf(streamResolution, targetFps, maxConnections, cameraId, automaticLights, startAfterBoot)
        })
    }

    @Test
    fun aSettingChangedWhileFramesAreMeasuredIsKept() {
        val start = OctoCamSettingsRepository.value.maxConnections
        // As ImageMediator does for every frame
        val frames = inBackground { (1..2000).forEach { width -> settings { it.copy(lastImageWidth = width) } } }
        repeat(200) { settings { it.copy(maxConnections = it.maxConnections + 1) } }
        await(frames)
        // Every increment must survive; an update that read an old value and wrote it back after
        // the other thread's change would lose some, leaving fewer than start plus 200.
        assertEquals(start + 200, OctoCamSettingsRepository.value.maxConnections)
    }
}
