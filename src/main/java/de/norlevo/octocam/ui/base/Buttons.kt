/*
 * Shared Compose buttons. PrimaryButton is a themed Material button whose small flag only shrinks
 * the text padding. SettingsButton shows an icon and a label on a translucent yellow background.
 * Link is an underlined text button. The members of Buttons forward to these, and each preview
 * renders a button inside OctoCamTheme.
 */
package de.norlevo.octocam.ui.base

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import de.norlevo.octocam.ui.theme.Margin0
import de.norlevo.octocam.ui.theme.Margin10
import de.norlevo.octocam.ui.theme.Margin20
import de.norlevo.octocam.ui.theme.Margin5
import de.norlevo.octocam.ui.theme.OctoCamTheme
import de.norlevo.octocam.ui.theme.inverseText
import de.norlevo.octocam.ui.theme.settingsButtonBackground
import de.norlevo.octocam.ui.theme.settingsButtonForeground
import de.norlevo.octocam.ui.theme.typography

object Buttons {

    /**
     * The member has no small parameter, so this call with named small resolves to the top-level
     * PrimaryButton rather than to itself.
     */
    @Composable
    fun PrimaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
        PrimaryButton(text = text, small = false, modifier = modifier, onClick = onClick)

    /**
     * Passes small = true, which gives Margin5 by Margin0 text padding instead of Margin20 by
     * Margin10.
     */
    @Composable
    fun PrimaryButtonSmall(text: String, onClick: () -> Unit) =
        PrimaryButton(text = text, small = true, modifier = Modifier, onClick = onClick)

    @Composable
    fun Link(text: String, onClick: () -> Unit) {
        TextButton(onClick = onClick) {
            // The secondary color and underline make it read as a link, while TextButton draws no
            // filled background.
            Text(text = text, color = MaterialTheme.colors.secondary, textDecoration = TextDecoration.Underline)
        }
    }
}

/**
 * The shape is MaterialTheme.shapes.small, and the background is the button's default. small
 * changes only the padding around the label.
 */
@Composable
fun PrimaryButton(text: String, small: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.buttonColors(contentColor = MaterialTheme.colors.inverseText),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = if (small) Margin5 else Margin20, vertical = if (small) Margin0 else Margin10),
            style = typography.button,
        )
    }
}

@Composable
fun SettingsButton(icon: Painter, text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(
            backgroundColor = MaterialTheme.colors.settingsButtonBackground,
            contentColor = MaterialTheme.colors.settingsButtonForeground,
        ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // contentDescription is null because the text beside the icon already carries its
            // meaning.
            Icon(painter = icon, contentDescription = null, modifier = Modifier.padding(end = Margin10))
            // This explicit color overrides the yellow content color for the label, so only the
            // icon is drawn in settingsButtonForeground.
            Text(text = text, color = MaterialTheme.colors.onSurface)
        }
    }
}

/**
 * Previews wrap the button in OctoCamTheme so it renders with the theme, and the empty trailing
 * lambda leaves clicks doing nothing.
 */
@Preview
@Composable
fun PreviewPrimaryButton() = OctoCamTheme {
    // small is left at false, so this shows the full-size padding.
    PrimaryButton(
        text = "ENABLE STATUS ICON",
        modifier = Modifier
    ) {
    }
}

@Preview
@Composable
fun PreviewPrimaryButtonSmall() = OctoCamTheme {
    // small = true previews the compact padding next to the full-size one above.
    PrimaryButton(
        text = "ENABLE",
        small = true,
        modifier = Modifier
    ) {
    }
}

@Preview
@Composable
fun PreviewSettingsButton() = OctoCamTheme {
    // android.R supplies the icon, so this preview depends on no drawable from the app's own
    // resources.
    SettingsButton(
        icon = painterResource(android.R.drawable.ic_lock_power_off),
        text = "Stop at activation",
        modifier = Modifier
    ) {
    }
}
