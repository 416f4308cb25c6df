package id.zaldaro.android

import android.Manifest
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun relaySettingsContent(valid: Boolean, state: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Server relay hanya meneruskan data terenkripsi; isinya tidak bisa dibaca server. " +
                "Kosongkan untuk memakai Wi-Fi saja.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = relaySettingsText(state),
            onValueChange = { setRelaySettingsText(state, it) },
            singleLine = true,
            placeholder = { Text("https://relay.example/") },
            isError = !valid,
        )
    }
}

@Composable
private fun relaySettingsConfirmButton(
    onSave: (String?) -> Unit,
    state: MutableState<String>,
    valid: Boolean,
) {
    // The same `valid` flag marks the text field as an error and disables this button, so an
    // invalid URL cannot be saved.
    Button(
        onClick = {
            // Trailing slashes are dropped; a blank URL clears the relay.
            val url = relaySettingsText(state).trim().trimEnd('/')
            onSave(if (url.isBlank()) null else url)
        },
        enabled = valid,
    ) {
        Text("Simpan")
    }
}

@Composable
private fun relaySettingsDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text("Batal")
    }
}

/** The runtime permissions the mode needs on the current Android version. */
private fun nearbyPermissionList(): Array<String> {
    val list = mutableListOf<String>()
    // Up to Android 12L, BLE scanning needs location permission.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        list.add(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    // Android 12+: dedicated Bluetooth permissions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31
        list.add(Manifest.permission.BLUETOOTH_SCAN)
        list.add(Manifest.permission.BLUETOOTH_ADVERTISE)
        list.add(Manifest.permission.BLUETOOTH_CONNECT)
    }
    // Android 13+: nearby Wi-Fi devices.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33
        list.add(Manifest.permission.NEARBY_WIFI_DEVICES)
    }
    // On API 31–32 both blocks apply, giving five permissions. API 33+ gives four (three Bluetooth
    // plus Wi-Fi), and below 31 only the two location permissions.
    return list.toTypedArray()
}

// ---------------------------------------------------------------------------
// Bluetooth / Wi-Fi Direct (no router, no mobile data) — nearby devices
// ---------------------------------------------------------------------------

@Composable
private fun NearbyCard(
    unavailableMessage: String?,
    running: Boolean,
    denied: Boolean,
    errorMessage: String?,
    onToggle: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Tanpa Wi-Fi (Bluetooth / Wi-Fi Direct)",
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                when {
                    unavailableMessage != null -> unavailableMessage
                    errorMessage != null -> errorMessage
                    denied -> "Izin Bluetooth/perangkat sekitar ditolak. Aktifkan di Pengaturan > Aplikasi > Zaldaro > Izin."
                    running -> "Aktif. Mencari HP Zaldaro di sekitar yang juga menyalakan mode ini…"
                    else -> "Kirim antar-HP Android tanpa router maupun kuota. Kedua HP harus " +
                        "menyalakan mode ini. Android meminta izin lokasi untuk mencari perangkat " +
                        "Bluetooth; Zaldaro tidak memakai lokasi Anda."
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // With no toggle on an unavailable device, the mode can never be switched on from this
            // card.
            if (unavailableMessage == null) {
                OutlinedButton(onClick = onToggle) {
                    Text(if (running) "Matikan" else "Aktifkan")
                }
            }
        }
    }
}

@Composable
fun NearbyPeerRow(peer: NearbyPeer, trusted: Boolean, onSend: () -> Unit) {
    Card(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onSend),
    ) {
        nearbyPeerRowContent(peer, trusted)
    }
}
