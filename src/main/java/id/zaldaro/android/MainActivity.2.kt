package id.zaldaro.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanOptions
import id.zaldaro.core.RelayState
import id.zaldaro.core.SendTarget

private fun sendTo(
    model: MainViewModel,
    launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    target: SendTarget,
) {
    // The target is recorded before the picker opens, so it is already set when the chosen files
    // come back.
    model.chooseTarget(target)
    launcher.launch(arrayOf("*/*"))
}

// Nearby is started only when every requested permission was granted.
private fun onPermissionResult(model: MainViewModel, denied: MutableState<Boolean>, result: Map<String, Boolean>) {
    // all() on an empty map is true, so an empty result counts as granted and Nearby still starts.
    denied.value = !result.values.all { it }
    if (!denied.value)
        model.startNearby()
}

@Composable private fun LazyItemScope.headerItem(
    pickerOpen: MutableState<Boolean>,
    deviceAlias: State<String>,
    node: State<ZaldaroNode>,
) {
    Text("Zaldaro", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // fill = false lets a long alias shrink to leave room for the button without stretching a
        // short one.
        Text(deviceAlias.value, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f, fill = false))
        TextButton(onClick = { pickerOpen.value = true }) { Text("Ganti") }
    }
    Text("ID: ${node.value.fingerprint}", fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}

@Composable private fun LazyItemScope.actionItem(
    scanner: ManagedActivityResultLauncher<ScanOptions, *>,
    nearbyListVisible: MutableState<Boolean>,
    trustedDevices: State<List<TrustedDevice>>,
    blockedDevices: State<List<TrustedDevice>>,
    bottomSheetOpen: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Only QR codes are decoded; orientation stays unlocked and the beep is off.
        Button(onClick = {
            scanner.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Pindai QR di layar perangkat penerima")
                    .setOrientationLocked(false)
                    .setBeepEnabled(false),
            )
        }) {
            // The icon is decorative because the text label beside it carries the meaning.
            Icon(Icons.Default.QrCodeScanner, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Pindai QR")
        }
        OutlinedButton(onClick = { nearbyListVisible.value = true }) {
            Icon(Icons.Default.Wifi, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Perangkat dekat")
        }
    }
    TextButton(onClick = { bottomSheetOpen.value = true }) {
        // The blocked count is appended only when non-empty, e.g. 3 trusted and 1 blocked gives
        // "Perangkat tepercaya (3) · diblokir (1)".
        Text(
            "Perangkat tepercaya (${trustedDevices.value.size})" +
                if (blockedDevices.value.isNotEmpty()) " · diblokir (${blockedDevices.value.size})" else "",
        )
    }
}

@Composable private fun LazyItemScope.relayItem(
    relay: State<RelayState>,
    relayOption: State<Boolean>,
    node: State<ZaldaroNode>,
    context: Context,
    bottomSheetOpen: MutableState<Boolean>,
    model: MainViewModel,
) {
    val relayState = relay.value
    InternetCard(
        hasRelayUrl = node.value.relayUrl != null,
        relayState = relayState,
        onRelay = { relayAction(context, relayOption, node) },
        onOpen = { bottomSheetOpen.value = true },
        onBlocked = model::blockedAction,
    )
}
