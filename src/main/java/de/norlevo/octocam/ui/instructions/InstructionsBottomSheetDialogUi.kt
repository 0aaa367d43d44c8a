/*
 * Renders a setup guide that walks the user through entering this phone's stream and snapshot URLs
 * into a web interface's camera settings. Layout observes the ServiceState LiveData and stacks
 * HTML text sections, screenshots and two URL lists in one column. ConnectOptions builds each URL
 * from the state's protocol, address and port plus a path suffix. The help link hands control to
 * the showHelp callback supplied by whoever creates the class.
 */
package de.norlevo.octocam.ui.instructions

import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import de.norlevo.octocam.R
import de.norlevo.octocam.models.ServiceState
import de.norlevo.octocam.ui.base.Buttons
import de.norlevo.octocam.ui.base.Titles
import de.norlevo.octocam.ui.theme.cardBackground
import de.norlevo.octocam.ui.theme.darkText
import de.norlevo.octocam.ui.theme.normalText
import de.norlevo.octocam.ui.theme.Margin10
import de.norlevo.octocam.ui.theme.Margin20
import de.norlevo.octocam.ui.theme.Margin5
import de.norlevo.octocam.ui.theme.OctoCamTheme
import de.norlevo.octocam.ui.theme.screenMargins
import de.norlevo.octocam.ui.theme.typography

/**
 * showHelp is only invoked from the link button at the bottom of Layout.
 */
class InstructionsBottomSheetDialogUi(val showHelp: () -> Unit) {

    @Composable
    fun Layout(state: LiveData<ServiceState>) {
        Column(modifier = Modifier.padding(screenMargins), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // observeAsState triggers recomposition whenever the LiveData emits; its value stays
            // null until the first emission, and ConnectOptions then renders an empty column.
            val currentState = state.observeAsState()
            Titles.SectionTitle(text = "OctoCam setup", modifier = Modifier.padding(bottom = Margin20))

            Section("Open your OctoPrint webinterface, open the preferences and select <b>Webcam & Timelapse</b>.")
            ScreenShot(R.drawable.screenshot_1)

            Section("Enter one of the following into the <b>Stream URL</b> field:")
            ConnectOptions(currentState.value, "")
            Section("Click <b>Test</b> and make sure you see a image. If you don't see a image try another URL from the list above and make sure that this phone is on <b>the correct WiFi</b>!")
            ScreenShot(R.drawable.screenshot_2)

            Section("If you want to use OctoCam for timelapses, copy one of the following into the <b>Snapshot URL</b> field:")
            ConnectOptions(currentState.value, "?snapshot")
            Section("Click <b>Test</b> and make sure you see a image. Now your are ready! Make sure to click <b>Save</b>, reload the webpage and you should see a camera image in the Control tab!")
            ScreenShot(R.drawable.screenshot_3)

            Buttons.Link(text = "Need help?", onClick = showHelp)
        }
    }

    @Composable
    fun Section(html: String, modifier: Modifier = Modifier) {
        // The colour is resolved to an ARGB int because the TextView is a classic Android view and
        // does not read the Compose theme itself.
        val color = MaterialTheme.colors.normalText.toArgb()
        // The factory runs when the view is created, so text and colour are set from the values
        // captured at that moment.
        AndroidView(factory = { ctx ->
            TextView(ctx).apply {
                // Tags such as <b> become styled spans; compact mode separates block elements with
                // single line breaks.
                text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                setTextColor(color)
            }
        }, modifier = modifier
                .padding(bottom = Margin10)
                .fillMaxWidth())
    }

    @Composable
    fun ScreenShot(@DrawableRes screenshot: Int, modifier: Modifier = Modifier) {
        // With a null contentDescription, accessibility services treat the screenshot as
        // decorative.
        Image(painter = painterResource(screenshot), modifier = modifier
                .padding(bottom = Margin20)
                .fillMaxWidth(), contentDescription = null)
    }

    @Composable
    fun ConnectOptions(state: ServiceState?, path: String) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = Margin10), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Highest quality addresses are listed first
            state?.addresses?.sortedByDescending { it.quality }?.forEachIndexed { index, address ->
                Text(text = "${state.protocol}://${address.address}:${state.port}/$path", modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (index == 0) 0.dp else Margin5)
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colors.cardBackground)
                    .padding(Margin5), color = MaterialTheme.colors.darkText, textAlign = TextAlign.Center, style = typography.caption)
            }
        }
    }
}

@Preview
@Composable
fun InstructionsPreview() {
    OctoCamTheme {
        // The trailing lambda is an empty showHelp, and the MutableLiveData holds no value, so the
        // preview shows no URLs.
        InstructionsBottomSheetDialogUi {}.Layout(MutableLiveData())
    }
}
