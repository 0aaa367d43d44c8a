package de.norlevo.octocam.ui

import android.app.Activity
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import de.norlevo.octocam.AppTest
import de.norlevo.octocam.ui.main.MainActivity
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalAnimationApi::class)
@RunWith(RobolectricTestRunner::class)
class FeedbackSheetTest : AppTest() {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: Activity

    private fun openSheet() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.onNodeWithText("Send feedback").performScrollTo().performClick()
        idleUntil("the sheet") { compose.onAllNodes(hasText("Get in touch")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun emptyMessageIsRefused() {
        openSheet()
        compose.onNodeWithText("Open Email").performClick()
        compose.onNodeWithText("Please enter a message first.").assertExists()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
