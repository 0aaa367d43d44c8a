package de.norlevo.octocam.ui.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import de.norlevo.octocam.ui.theme.OctoCamTheme

@Composable
@Preview
fun SupportPreview() {
    OctoCamTheme {
        // Empty callback, so the preview renders the layout without sending anything.
        SupportBottomSheetDialogUi { _, _, _ -> }.Layout()
    }
}
