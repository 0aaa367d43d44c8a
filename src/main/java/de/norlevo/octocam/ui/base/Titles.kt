/*
 * Draws a centered h5 title as one AnnotatedString, so the prefix, text and suffix wrap together
 * as a single text. The main text takes darkText from the Text color, while the prefix and suffix
 * spans override it with lightText.
 */
package de.norlevo.octocam.ui.base

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import de.norlevo.octocam.ui.theme.darkText
import de.norlevo.octocam.ui.theme.lightText
import de.norlevo.octocam.ui.theme.typography

object Titles {

    /**
     * Prefix and suffix are shown around the text in a lighter color; null leaves them out.
     */
    @Composable
    fun SectionTitle(text: String, modifier: Modifier = Modifier, prefix: String? = null, suffix: String? = null) {
        val light = SpanStyle(color = MaterialTheme.colors.lightText)
        Text(
            text = buildAnnotatedString {
                // No separators are added, so the caller supplies any spacing. A prefix "1. " and
                // the text "Setup" render as "1. Setup".
                prefix?.let { withStyle(light) { append(it) } }
                append(text)
                suffix?.let { withStyle(light) { append(it) } }
            },
            modifier = modifier,
            color = MaterialTheme.colors.darkText,
            style = typography.h5,
            textAlign = TextAlign.Center,
        )
    }
}
