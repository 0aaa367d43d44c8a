/*
 * Defines the fixed color palette and semantic color roles as extensions on Material Colors. Only
 * darkText, normalText and imageOverlay switch on isLight; every other role returns the same color
 * in both themes.
 */
package de.norlevo.octocam.ui.theme

import androidx.compose.material.Colors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB, and each translucent variant keeps its base color's RGB digits with a
 * smaller leading alpha byte, as Red and RedTranslucent share EE3F3F.
 */
val White = Color(0xFFFFFFFF)

val Black = Color(0xFF000000)

val Red = Color(0xFFEE3F3F)

val RedTranslucent = Color(0x26EE3F3F)

val Blue = Color(0xFF389AE5)

val BlueTranslucent = Color(0x1A389AE5)

val DarkBlue = Color(0xFF104F80)

val DarkBlueTransparent = Color(0x1A104F80)

val Yellow = Color(0xFFFFC000)

val YellowTranslucent = Color(0x1FFFC000)

val Green = Color(0xFF27AE60)

val GreenTranslucent = Color(0x2627AE60)

val Orange = Color(0xFFFF9800)

val OrangeTranslucent = Color(0x26FF9800)

val Green2 = Color(0xFF13C100)

val Green3 = Color(0xFF249318)

val Violet = Color(0xFFBB6BD9)

val LightGrey = Color(0xFF999999)

val LightGreyTranslucent = Color(0x2D999999)

val VeryLightGrey = Color(0xFFEAEAEA)

val DarkGrey = Color(0xFF1A1A1A)

val DarkGrey2 = Color(0xFF2B2A2A)

val LightBlue = Color(0xFFF0F9FF)

val BlackTranslucent = Color(0xB4000000)

val BlackTranslucent2 = Color(0x1A000000)

val BlackTranslucent3 = Color(0x0D000000)

val WhiteTranslucent = Color(0xB5FFFFFF)

val StatusBarScrim = Color(0x80FFFFFF)

val WhiteTranslucent2 = Color(0x2AFFFFFF)

val WhiteTranslucent3 = Color(0x12FFFFFF)

/**
 * Text colors
 */

val Colors.lightText @Composable get() = LightGrey

/**
 * Primary text is black on light themes and white on dark ones.
 */
val Colors.darkText @Composable get() = if (isLight) Black else White

/**
 * Secondary text uses the partly transparent black or white, so the background shows through.
 */
val Colors.normalText @Composable get() = if (isLight) BlackTranslucent else WhiteTranslucent

val Colors.inverseText @Composable get() = White

val Colors.liveBadge @Composable get() = Red

val Colors.settingsButtonForeground @Composable get() = Yellow

val Colors.settingsButtonBackground @Composable get() = YellowTranslucent

val Colors.supportButtonForeground @Composable get() = Red

val Colors.supportButtonBackground @Composable get() = RedTranslucent

val Colors.cardBackground @Composable get() = LightBlue

/**
 * In the light theme the overlay is a strong white, and in the dark theme a faint black tint.
 */
val Colors.imageOverlay @Composable get() = if (isLight) WhiteTranslucent else BlackTranslucent2
