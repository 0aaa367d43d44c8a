/*
 * Builds the header as a composable lambda that runs inside an animated-visibility scope, where
 * the Boolean says whether the stream address is shown. When visible, the section title shows the
 * service's best address framed by its protocol and port, and a hint below links to the
 * instructions. When hidden, a welcome title and a start prompt appear instead. Tapping the hint
 * text runs ShowInstructionsAction in either state.
 */
package de.norlevo.octocam.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import de.norlevo.octocam.ui.base.Titles
import de.norlevo.octocam.ui.theme.normalText
import de.norlevo.octocam.ui.theme.Margin30
import de.norlevo.octocam.ui.theme.Margin5
import de.norlevo.octocam.ui.theme.Margin60

fun headerContent(
    uiState: MainActivityViewModel.UiState,
    ui: MainActivityUi
): @Composable AnimatedVisibilityScope.(Boolean) -> Unit = { visible: Boolean ->
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val data = uiState.serviceState
        // Prefix and suffix are null when hidden or before the state arrives, so only the title is shown.
        val protocol = data?.let { "${it.protocol}://" }?.takeIf { visible }
        // Picks the address with the highest quality score. With no service state or no addresses
        // the title falls back to an empty string, while the hidden state always shows the welcome
        // text.
        val address = (if (visible) data?.addresses?.maxByOrNull { it.quality }?.address else "Welcome to OctoCam!") ?: ""
        val port = data?.let { ":${it.port}/" }?.takeIf { visible }
        // Horizontal scrolling lets an address wider than the screen be scrolled rather than cut
        // off.
        Titles.SectionTitle(
            text = address,
            modifier = Modifier
                .padding(top = Margin60, bottom = Margin5)
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            prefix = protocol,
            suffix = port
        )
        Text(
            text = buildAnnotatedString {
                if (visible) {
                    val text = "Use the above as stream URL in your OctoPrint settings or [see alternative addresses and full instructions]"
                    // Removing '[' shifts the bracketed words left by one, so the index of '[' in
                    // the original string is exactly where they start in the appended text.
                    val startIndex = text.indexOf('[')
                    // Shifted by one because the '[' before it is removed from the shown text
                    val endIndex = text.indexOf(']') - 1
                    append(text.replace("[", "").replace("]", ""))
                    // The span end is exclusive: with ']' at index m, the shown link text ends at
                    // m-2, so end m-1 covers its last character.
                    addStyle(
                        style = SpanStyle(
                            color = MaterialTheme.colors.secondary,
                            textDecoration = TextDecoration.Underline,
                        ), start = startIndex, end = endIndex
                    )
                } else {
                    append("Start the camera to get begin")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = Margin30)
                .clickable { ShowInstructionsAction(ui)() },
            color = MaterialTheme.colors.normalText,
            textAlign = TextAlign.Center
        )
    }
}
