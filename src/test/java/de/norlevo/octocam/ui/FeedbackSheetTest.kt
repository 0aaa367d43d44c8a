/*
 * Drives the feedback sheet of MainActivity through the Compose test rule and checks the email
 * intent it launches. openSheet launches the activity and opens the sheet with the Send feedback
 * button. send types the message, taps Open Email and waits both for a started activity and for
 * the sheet tagged help to close. The tests cover an empty message, the zipped attachment, an
 * email without attachment once the boxes are cleared, and the case where no app can take the
 * email.
 */
package de.norlevo.octocam.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import de.norlevo.octocam.AppTest
import de.norlevo.octocam.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.zip.ZipInputStream

@OptIn(ExperimentalAnimationApi::class)
@RunWith(RobolectricTestRunner::class)
class FeedbackSheetTest : AppTest() {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity

    private fun openSheet() {
        // Keeps the activity so that its started intents and its fragment manager can be
        // inspected.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.onNodeWithText("Send feedback").performScrollTo().performClick()
        idleUntil("the sheet") { compose.onAllNodes(hasText("Get in touch")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun send(message: String): Intent {
        compose.onNodeWithText("Your message").performTextInput(message)
        compose.onNodeWithText("Open Email").performClick()
        idleUntil("the email") { shadowOf(activity).peekNextStartedActivity() != null }
        idleUntil("the sheet to close") { activity.supportFragmentManager.findFragmentByTag("help") == null }
        // nextStartedActivity takes the intent off the shadow's list, so each send returns the
        // intent it caused.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun emptyMessageIsRefused() {
        openSheet()
        compose.onNodeWithText("Open Email").performClick()
        compose.onNodeWithText("Please enter a message first.").assertExists()
        // The refused send must start no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun messageStartsAnEmailWithLogsAndPhoneInfoZipped() {
        openSheet()
        val intent = send("The stream stutters")
        assertEquals(listOf(Intent.ACTION_SEND, "message/rfc822", "Feedback OctoCam 1.0.6", "The stream stutters"),
            listOf(intent.action, intent.type, intent.getStringExtra(Intent.EXTRA_SUBJECT), intent.getStringExtra(Intent.EXTRA_TEXT)))
        // EXTRA_STREAM holds a content Uri opened through the app's resolver; its data is a ZIP,
        // and the entry names are read in order.
        val zip = ZipInputStream(app.contentResolver.openInputStream(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
        assertEquals(listOf("logs.log", "phone_info.json"), zip.use { generateSequence { it.nextEntry?.name }.toList() })
    }

    @Test
    fun withNeitherBoxTickedTheEmailHasNoAttachment() {
        openSheet()
        // The nodes are fetched again for each index because a click recomposes the tree; clicking
        // every toggleable node once leaves neither box ticked, so both start ticked.
        compose.onAllNodes(isToggleable()).fetchSemanticsNodes().indices.forEach { compose.onAllNodes(isToggleable())[it].performClick() }
        assertNull(send("Hello").getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun withoutAnEmailAppAToastTellsAndTheSheetCloses() {
        openSheet()
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so
        // launching the email fails.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("Your message").performTextInput("Hello")
        compose.onNodeWithText("Open Email").performClick()
        idleUntil("the sheet to close") { activity.supportFragmentManager.findFragmentByTag("help") == null }
        idleUntil("the toast") { ShadowToast.getTextOfLatestToast() == "Something went wrong" }
    }
}
