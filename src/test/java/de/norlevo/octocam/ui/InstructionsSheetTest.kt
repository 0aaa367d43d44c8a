/*
 * Checks the instructions sheet without the Compose test rule by walking the dialog window's views
 * directly. texts gathers every string from Compose semantics and from plain TextViews, click
 * waits for a Compose node with a given text and runs its click action, and sheet waits for a
 * tagged DialogFragment to get a window and returns its decor view. The test opens the sheet from
 * the main screen, compares the listed URLs with the service's addresses and follows Need help? to
 * the feedback sheet.
 */
package de.norlevo.octocam.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import de.norlevo.octocam.AppTest
import de.norlevo.octocam.ui.main.MainActivity
import de.norlevo.octocam.ui.main.MainActivityViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** No Compose test rule here: the sheets recompose with the app's own frame clock as the looper turns. */
@OptIn(ExperimentalAnimationApi::class)
@RunWith(RobolectricTestRunner::class)
class InstructionsSheetTest : AppTest() {

    /** The texts of a window's Compose nodes (with the node) and of its TextViews (without). */
    private fun View.texts(): List<Pair<String, SemanticsNode?>> =
        (if (this is ViewRootForTest) semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text to node } } else emptyList()) +
            (if (this is TextView) listOf(text.toString() to null) else emptyList()) +
            ((this as? ViewGroup)?.children?.flatMap { it.texts() }?.toList() ?: emptyList())

    private fun View.click(text: String) {
        idleUntil(text) { texts().any { it.first.contains(text) } }
        // Only Compose texts carry a node in the pair, so the matched text must come from Compose;
        // its OnClick action is invoked directly instead of a touch event.
        texts().first { it.first.contains(text) }.second!!.config[SemanticsActions.OnClick].action!!()
    }

    private fun MainActivity.sheet(tag: String): View {
        // The dialog window exists only after the fragment has created its dialog, which happens
        // on later looper turns.
        idleUntil("the sheet $tag") { (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.window != null }
        return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog().window!!.decorView
    }

    @Test
    fun headerLinkListsEveryAddressAsStreamAndSnapshotUrlAndNeedHelpOpensFeedback() {
        // The hostname is set before launch so that it appears among the published addresses.
        settings { it.copy(hostname = "octocam.local") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.window.decorView.click("see alternative addresses")
        val sheet = activity.sheet("instructions")
        idleUntil("the addresses") { sheet.texts().any { it.first.startsWith("http://") } }

        val state = ViewModelProvider(activity)[MainActivityViewModel::class.java].state.value!!.serviceState!!
        // Expected order is by quality, highest first, each address written as a stream URL on
        // port 5501.
        val streams = state.addresses.sortedByDescending { it.quality }.map { "http://${it.address}:5501/" }
        assertEquals("http://octocam.local:5501/", streams.first())
        val texts = sheet.texts()
        // All stream URLs must come first, followed by the same URLs with ?snapshot in the same
        // order.
        assertEquals(streams + streams.map { "$it?snapshot" }, texts.map { it.first }.filter { it.startsWith("http://") })
        assertEquals("OctoCam setup", texts.first().first)
        // The five steps are TextViews, their HTML rendered
        assertEquals(5, texts.count { it.second == null && !it.first.contains("<") })

        sheet.click("Need help?")
        val help = activity.sheet("help")
        idleUntil("the feedback sheet") { help.texts().any { it.first == "Get in touch" } }
    }
}
