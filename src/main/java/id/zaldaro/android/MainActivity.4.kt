package id.zaldaro.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.zaldaro.core.RelayState
import id.zaldaro.core.RelayStatus

/**
 * Shows the relay state as a coloured dot and text, with actions that depend on whether a relay is
 * configured.
 */
@Composable
fun InternetCard(
    relayConfigured: Boolean,
    relay: RelayState,
    onSettings: () -> Unit,
    onCreate: () -> Unit,
    onDisconnect: () -> Unit
) {
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Terima lewat internet", fontWeight = FontWeight.SemiBold)

            // Order matters: an unconfigured relay is reported first, whatever its last status,
            // and any status other than Online or Error reads as still connecting.
            val (color, text) = when {
                !relayConfigured -> Color.Gray to
                    "Belum diatur. Isi alamat server relay untuk menerima dari mana saja."
                relay.status == RelayStatus.Online -> Color(0xFF12B76A) to
                    "Online. Bagikan link atau kode ke perangkat pengirim."
                relay.status == RelayStatus.Error -> Color(0xFFD92D20) to
                    "Gagal: ${relay.message}. Mencoba lagi…"
                else -> Color.Gray to "Menghubungkan ke server…"
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(color, CircleShape)
                )
                Text(text, style = MaterialTheme.typography.bodySmall)
            }

            // Create and disconnect only make sense with a relay address, so they are hidden until
            // one is set. The settings button below is always shown.
            if (relayConfigured) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onCreate) { Text("Buat tautan") }
                    // Disconnecting is only possible while the relay is online
                    OutlinedButton(onClick = onDisconnect, enabled = relay.status == RelayStatus.Online) {
                        Text("Putuskan")
                    }
                }
            }
            TextButton(onClick = onSettings) {
                Text("Atur server internet")
            }
        }
    }
}

/**
 * Edits the relay address and hands onSave either an empty or blank-trimmed string to turn the
 * relay off, or a scheme-and-host URL.
 */
@Composable
private fun RelaySettingsDialog(
    current: String?,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // Seeded from current only on first composition; rememberSaveable keeps unsaved edits across
    // recreation. A null current starts as an empty field, which counts as valid.
    val input = rememberSaveable { mutableStateOf(current ?: "") }
    // Blank disables the relay; otherwise only scheme and host (optional trailing slash) are allowed
    val valid = input.value.isBlank() ||
        Regex("^https?://[^\\s/#?]+/?$").matches(input.value.trim())

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Server internet (relay)") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Alamat server relay Zaldaro. Dipakai app Android dan web untuk " +
                        "share yang lintas kota lewat internet. Kosongkan untuk mematikan.",
                    style = MaterialTheme.typography.bodySmall
                )
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    singleLine = true,
                    label = { Text("https://relay.domainanda.example") },
                    isError = !valid,
                    modifier = Modifier.fillMaxWidth()
                )
                if (!valid) {
                    Text(
                        "Format tidak valid. Gunakan http(s)://host tanpa path.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(input.value.trim()) }, enabled = valid) {
                Text("Simpan")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Batal") }
        }
    )
}
