/*
 * Spacing constants in dp, plus screenMargins, which is 10 dp on screens narrower than 330 dp and
 * 20 dp otherwise.
 */
package de.norlevo.octocam.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

val Margin0 = 2.dp
val Margin5 = 5.dp
val Margin10 = 10.dp
val Margin20 = 20.dp
val Margin30 = 30.dp
val Margin60 = 60.dp

val screenMargins
    @Composable get() = if (LocalConfiguration.current.screenWidthDp < 330) Margin10 else Margin20
