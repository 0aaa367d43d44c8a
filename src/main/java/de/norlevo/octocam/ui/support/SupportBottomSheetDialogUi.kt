/*
 * Renders the support form: a title, a prompt, a message field, two checkboxes and a send button.
 * All input lives in Compose state remembered inside Layout. Pressing the button either raises an
 * alert when the message is empty or passes the text and both flags to the constructor's send
 * callback. CheckboxWithLabel receives that state directly, so toggling a box writes back into
 * Layout's values. A preview renders the form with a callback that does nothing.
 */
package de.norlevo.octocam.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import de.norlevo.octocam.ui.base.Buttons
import de.norlevo.octocam.ui.base.Titles
import de.norlevo.octocam.ui.theme.Margin0
import de.norlevo.octocam.ui.theme.Margin20
import de.norlevo.octocam.ui.theme.Margin30
import de.norlevo.octocam.ui.theme.Margin5
import de.norlevo.octocam.ui.theme.OctoCamTheme
import de.norlevo.octocam.ui.theme.screenMargins

/**
 * send takes its arguments in the order message, include logs, include phone info; the class
 * itself stores none of them.
 */
class SupportBottomSheetDialogUi(private val send: (String, Boolean, Boolean) -> Unit) {

    @Composable
    fun Layout() {
        Column(
            modifier = Modifier.padding(screenMargins),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // remember keeps these values across recompositions, but they start over when Layout
            // leaves the composition.
            val message = remember { mutableStateOf("") }
            // Both flags start checked, so logs and phone information are included unless the user
            // unchecks them.
            val includeLogs = remember { mutableStateOf(true) }
            val includePhoneInfo = remember { mutableStateOf(true) }

            // Shown when the user tries to send an empty message
            val showDialog = remember { mutableStateOf(false) }
            Titles.SectionTitle(
                text = "Get in touch",
                modifier = Modifier.padding(bottom = Margin20),
            )
            Text(
                text = "Do you need help or have feedback? Drop me a message!",
                modifier = Modifier.padding(bottom = Margin30),
                textAlign = TextAlign.Center,
            )
            // Each keystroke writes the new text into message, which recomposes the field so it
            // shows that text.
            OutlinedTextField(
                value = message.value,
                onValueChange = { message.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = Margin30),
                label = { Text("Your message") },
                shape = MaterialTheme.shapes.medium,
            )
            CheckboxWithLabel(includeLogs, "Include app logs (required for bugs)", Modifier.padding(bottom = Margin0))
            CheckboxWithLabel(includePhoneInfo, "Phone information (required for bugs)")
            Buttons.PrimaryButton(
                text = "Open Email",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Margin30),
                onClick = {
                    if (message.value.isEmpty()) {
                        // Only a string of length zero is blocked; a message of just spaces, such
                        // as " ", is not empty and is sent.
                        showDialog.value = true
                    } else {
                        // Values are read at click time, so the latest text and checkbox states go
                        // out. The fields are not cleared here.
                        send(message.value, includeLogs.value, includePhoneInfo.value)
                    }
                }
            )

            // The alert exists only while showDialog is true. Both the OK button and a dismiss
            // request set it back to false, which closes it.
            if (showDialog.value) {
                AlertDialog(
                    onDismissRequest = {
                        showDialog.value = false
                    },
                    confirmButton = {
                        Buttons.PrimaryButtonSmall(
                            text = "OK",
                            onClick = { showDialog.value = false },
                        )
                    },
                    text = { Text("Please enter a message first.") },
                )
            }
        }
    }

    @Composable
    fun CheckboxWithLabel(
        state: MutableState<Boolean>,
        label: String,
        modifier: Modifier = Modifier
    ) {
        Row(
            modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The new checked value is written straight into the caller's MutableState. Caller and
            // checkbox therefore share one value, and the caller sees the change on its next read.
            Checkbox(checked = state.value, onCheckedChange = { state.value = it }, modifier = Modifier)
            Text(text = label, modifier = Modifier.padding(start = Margin5))
        }
    }
}

@Composable
@Preview
fun SupportPreview() {
    OctoCamTheme {
        // The no-op callback means pressing Open Email in the preview does nothing beyond the
        // empty-message alert.
        SupportBottomSheetDialogUi { _, _, _ -> }.Layout()
    }
}
