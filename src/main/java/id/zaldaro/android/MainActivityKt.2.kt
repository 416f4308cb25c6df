package id.zaldaro.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import id.zaldaro.core.PendingOffer

@Composable
private fun RenameDialog(
    current: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Seeded from current only on first composition; it survives rotation, and a later change to
    // current does not reset what the user typed.
    var text by rememberSaveable { mutableStateOf(current) }
    // Save stays disabled while the text is empty or only whitespace.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSave(text) },
                enabled = text.isNotBlank(),
            ) { Text("Simpan") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
        title = { Text("Ganti nama") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Nama ini tampil di perangkat lain. ID perangkat tetap sama.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // An edit that would pass 40 is dropped whole, so an oversized paste leaves the
                // old text rather than being cut.
                OutlinedTextField(
                    value = text,
                    // Input longer than 40 characters is ignored.
                    onValueChange = { if (it.length <= 40) text = it },
                    singleLine = true,
                    supportingText = { Text("${text.length}/40") },
                )
            }
        },
    )
}

@Composable
private fun IncomingDialog(offer: PendingOffer) {
    val inviteOffer = offer.offer
    // Keyed on offer, so each new offer starts untrusted.
    val isTrustedOffer = remember(offer) { mutableStateOf(false) }
    // Dismiss requests do nothing, so the user must pick a button.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { incomingDialogConfirm(offer, isTrustedOffer) },
        dismissButton = { incomingDialogDismiss(offer) },
        title = { Text("${inviteOffer.peerName} ingin mengirim ${inviteOffer.files.size} file") },
        text = { incomingDialogText(inviteOffer, offer, isTrustedOffer) },
    )
}
