package de.norlevo.octocam.ui.instructions

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import de.norlevo.octocam.ui.theme.OctoCamTheme

/**
 * Design-time preview of the instructions sheet layout, wrapped in the app theme.
 */
@Preview
@Composable
fun SupportPreview() {
    OctoCamTheme {
        InstructionsBottomSheetDialogUi().Layout()
    }
}
