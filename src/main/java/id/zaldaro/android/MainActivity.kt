package id.zaldaro.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import id.zaldaro.core.SendTarget

// Main screen: collects the node state and lays out the send, peer, nearby, transfer and dialog sections.
@Composable
private fun ZaldaroScreen(model: MainViewModel) {
    // node is itself a flow, so the collections below re-subscribe to the new node's flows
    // whenever it is replaced.
    val node by model.node.collectAsState()
    val peers by node.peers.collectAsState()
    val relayState by node.relayState.collectAsState()
    // rememberSaveable keeps these dialog flags and the typed text across configuration changes
    // such as rotation; plain remember would reset them.
    var showRelaySettings by rememberSaveable { mutableStateOf(false) }
    var showRename by rememberSaveable { mutableStateOf(false) }
    var showTrusted by rememberSaveable { mutableStateOf(false) }
    val trusted by node.trusted.collectAsState()
    val deviceName by model.deviceName.collectAsState()
    var pairingTextField by rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current

    val transfers by node.transfers.collectAsState()
    val pendingOffers by node.pendingOffers.collectAsState()
    val error by model.error.collectAsState()
    var showPairing by rememberSaveable { mutableStateOf(false) }
    val nearbyRunning by model.nearby.running.collectAsState()
    val nearbyPeers by model.nearby.peers.collectAsState()
    val nearbyError by model.nearby.error.collectAsState()

    val blocked by node.blocked.collectAsState()
    val shortCode by model.shortCode.collectAsState()
    var nearbyPermissionDenied by rememberSaveable { mutableStateOf(false) }

    // The picker has no reference to the target; it relies on selectTarget having run first in
    // sendTo. Cancelling the picker delivers an empty list, which is still passed on.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        model.sendFiles(uris)
    }

    // Simpan tujuan, lalu buka pemilih file; file yang dipilih dikirim lewat pickFiles.
    fun sendTo(target: SendTarget) {
        model.selectTarget(target)
        pickFiles.launch(arrayOf("*/*"))
    }

    // A cancelled scan gives null contents. When targetFromLink returns null, the file picker is
    // never opened.
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        model
            .targetFromLink(result.contents)
            ?.let { t -> sendTo(t) }
    }
    val perms =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            nearbyPermissionDenied = !granted.values.all { it }
            if (!nearbyPermissionDenied) model.nearby.start()
        }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(deviceName, style = MaterialTheme.typography.headlineSmall)
                    Text(node.fingerprint, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = { showRename = true }) { Text("Ganti nama") }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { scan.launch(ScanOptions()) }) { Text("Pindai QR") }
                Button(onClick = { showPairing = true }) { Text("QR saya") }
                // The count covers both lists because the dialog shows trusted and blocked devices
                // together.
                TextButton(onClick = { showTrusted = true }) { Text("Perangkat (${trusted.size + blocked.size})") }
            }
        }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Relay: $relayState")
                    Text(model.relayUrl, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { showRelaySettings = true }) { Text("Atur relay") }
                }
            }
        }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Kirim lewat link atau kode", fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        value = pairingTextField,
                        onValueChange = { pairingTextField = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Tempel link atau kode") },
                        singleLine = true,
                    )
                    Button(
                        onClick = { model.targetFromLink(pairingTextField)?.let { t -> sendTo(t) } },
                        enabled = pairingTextField.isNotBlank(),
                    ) { Text("Kirim") }
                }
            }
        }
        item { Text("Perangkat di jaringan", style = MaterialTheme.typography.titleLarge) }
        if (peers.isEmpty()) {
            item { Text("Belum ada perangkat terdeteksi.") }
        }
        // Keys must be unique across the whole LazyColumn. A duplicate fingerprint, or one equal
        // to another item's key, makes Compose throw.
        items(peers, key = { it.fingerprint }) { peer ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(peer.name)
                        if (trusted.any { it.fingerprint == peer.fingerprint }) Text("Terpercaya")
                    }
                    Button(onClick = { sendTo(SendTarget.Lan(peer)) }) { Text("Kirim") }
                }
            }
        }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Perangkat sekitar", fontWeight = FontWeight.SemiBold)
                    nearbyError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (nearbyPermissionDenied) Text("Izin perangkat sekitar belum diberikan.")
                    Button(
                        onClick = {
                            if (nearbyRunning) model.nearby.stop() else perms.launch(model.nearby.requiredPermissions)
                        },
                    ) { Text(if (nearbyRunning) "Berhenti" else "Mulai") }
                }
            }
        }
        // The "nearby-" prefix keeps endpoint ids from clashing with peer fingerprint keys in the
        // same list.
        items(nearbyPeers, key = { "nearby-" + it.endpointId }) { peer ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(peer.name, Modifier.weight(1f))
                    Button(onClick = { sendTo(SendTarget.Nearby(peer.endpointId)) }) { Text("Kirim") }
                }
            }
        }
        if (transfers.isNotEmpty()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Transfer", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    // Clearing is offered only when at least one transfer has finished. Active
                    // transfers are cancelled one by one instead.
                    if (transfers.any { !it.isActive }) {
                        TextButton(onClick = node::clearTransfers) { Text("Bersihkan") }
                    }
                }
            }
        }
        items(transfers, key = { it.id }) { transfer ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(transfer.fileName, Modifier.weight(1f))
                    if (transfer.isActive) TextButton(onClick = { node.cancel(transfer.id) }) { Text("Batal") }
                }
            }
        }
        item { TextButton(onClick = { openUrl(context, "https://app.example/lapor") }) { Text("Lapor") } }
    }

    // Permintaan terima masuk muncul sebagai dialog, bukan kartu di daftar.
    pendingOffers.firstOrNull()?.let { offer ->
        IncomingDialog(offer)
    }

    if (showTrusted) {
        TrustedDevicesDialog(trusted, blocked, node) { showTrusted = false }
    }

    shortCode?.let { code ->
        ShortCodeDialog(code, model::createShortCode, model::dismissShortCode)
    }

    // The dialog closes only after the new name has been handed to the model. Dismissing leaves
    // the name unchanged.
    if (showRename) RenameDialog(deviceName, { showRename = false }) { n -> model.renameDevice(n); showRename = false }
    if (showRelaySettings) RelaySettingsDialog(model.relayUrl, { showRelaySettings = false }) { u -> model.saveRelayUrl(u); showRelaySettings = false }
    if (showPairing) {
        // Because remember sits inside the if, the link is rebuilt each time the dialog opens.
        // While it stays open, it is rebuilt only if the node or its port changes.
        val pairingLink = remember(node, node.port) { node.pairingInfo().encode() }
        AlertDialog(
            onDismissRequest = { showPairing = false },
            confirmButton = { TextButton(onClick = { showPairing = false }) { Text("Tutup") } },
            title = { Text("Link pairing miliknya") },
            text = { Text(pairingLink) },
        )
    }
    // Dismissing and OK both clear the error in the model. The dialog exists only while error is
    // non-null, so it goes away once the model clears the value.
    error?.let { msg -> AlertDialog(onDismissRequest = model::dismissError, confirmButton = { TextButton(onClick = model::dismissError) { Text("OK") } }, title = { Text("Terjadi kesalahan") }, text = { Text(msg) }) }
}
