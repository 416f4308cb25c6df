package id.zaldaro.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.RelayState
import id.zaldaro.core.ShortCode

private fun shareLinkAction(context: Context, recipientName: String, node: ZaldaroNode) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        // The shared text carries this node's encoded pairing info, so the recipient can use the
        // link to send files back to this device.
        putExtra(Intent.EXTRA_TEXT, "Kirim file ke $recipientName lewat Zaldaro: ${node.pairingInfo().encode()}")
    }
    context.startActivity(Intent.createChooser(intent, "Bagikan link"))
}

// Accepts either a short code or a full link; returns the new input text (cleared when recognised).
private fun submitLinkInput(
    model: MainViewModel,
    launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    input: String,
): String {
    // Short codes are checked before links. A recognised code picks the code and opens the file
    // picker for any MIME type, since the files are only chosen after the target is known.
    val code = ShortCode.normalize(input)
    if (code != null) {
        model.chooseCode(code)
        launcher.launch(arrayOf("*/*"))
        return ""
    }
    // Input that is neither a code nor a link is returned unchanged, so the field keeps the text
    // for editing.
    val target = model.targetFromLink(input)
    if (target != null) sendTo(model, launcher, target)
    return if (target != null) "" else input
}

@Composable
private fun LazyItemScope.nearbyItem(
    model: MainViewModel,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    nearbyActive: Boolean,
    showNearbyDialog: Boolean,
    nearbyCode: String,
) {
    val unavailableReason = model.nearby.unavailableReason
    NearbyCard(
        unavailableReason,
        nearbyActive,
        showNearbyDialog,
        nearbyCode,
        {
            // Toggles nearby sharing; starting it first asks for the required permissions.
            if (nearbyActive) model.stopNearby()
            else launcher.launch(nearbyPermissionList())
        },
    )
}

private fun confirmRename(model: MainViewModel, showRenameDialog: MutableState<Boolean>, name: String) {
    showRenameDialog.value = false
    model.rename(name)
}

private fun confirmRelayUrl(model: MainViewModel, showRelayDialog: MutableState<Boolean>, url: String?) {
    showRelayDialog.value = false
    model.setRelayUrl(url)
}

@Composable
private fun QrDialogText(value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The QR image is drawn at a fixed 240 dp.
        QrImage(value, Modifier.size(240.dp))
        Spacer(Modifier.height(8.dp))
        Text("Pindai dari Zaldaro di perangkat pengirim.")
    }
}

@Composable
private fun QrDialogConfirmButton(showQrDialog: MutableState<Boolean>) {
    TextButton(onClick = { showQrDialog.value = false }) {
        Text("Tutup")
    }
}

@Composable
private fun InternetCard(
    configured: Boolean,
    state: RelayState,
    onShare: () -> Unit,
    onSettings: () -> Unit,
    onCode: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Internet")
            // The share and code actions appear only when a relay is configured. Relay settings
            // stay visible either way so one can be set up.
            if (configured) {
                Text(state.toString())
                TextButton(onClick = onShare) { Text("Bagikan link") }
                TextButton(onClick = onCode) { Text("Masukkan kode") }
            }
            TextButton(onClick = onSettings) { Text("Pengaturan relay") }
        }
    }
}
