package de.norlevo.octocam.ui.base

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import de.norlevo.octocam.ui.theme.OctoCamTheme

/**
 * Previews wrap the button in OctoCamTheme so it renders with the theme, and the empty trailing
 * lambda leaves clicks doing nothing.
 */
@Preview
@Composable
fun PreviewPrimaryButton() = OctoCamTheme {
    PrimaryButton(
        text = "ENABLE STATUS ICON",
        modifier = Modifier
    ) {
    }
}

@Preview
@Composable
fun PreviewPrimaryButtonSmall() = OctoCamTheme {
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
