/*
 * Supplies the light toggle's icon content. It shows the action a press would take, turning off
 * when lit and on when dark, with a matching content description.
 */
package de.norlevo.octocam.ui.main

import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import de.norlevo.octocam.R
import de.norlevo.octocam.ui.theme.darkText

fun lightButtonIcon(lightIsOn: Boolean): @Composable () -> Unit = {
    Icon(
        painter = painterResource(if (lightIsOn) R.drawable.ic_round_flashlight_off_24 else R.drawable.ic_round_flashlight_on_24),
        contentDescription = if (lightIsOn) "Turn light off" else "Turn light on",
        tint = MaterialTheme.colors.darkText
    )
}
