/*
 * Builds the app's single screen: the activity hands a MainViewModel to ZaldaroScreen, which
 * collects the view model's and the current node's flows (peers, relay status, trusted and blocked
 * devices, transfers, pending offers, nearby state, short code, error) and renders them as one
 * LazyColumn plus dialogs switched by saveable flags. Every send follows the same order: a target
 * is fixed first (QR scan, pasted link, typed short code or a tapped peer row), then the document
 * picker opens, and its URIs go to model.sendFiles. Nearby mode starts only after a runtime
 * permission request succeeds. The remaining functions open received files, the downloads view,
 * URLs and abuse-report mail, each falling back to a toast or web page when no app handles the
 * intent.
 */
package id.zaldaro.android

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import id.zaldaro.core.AbuseReport
import id.zaldaro.core.PendingOffer
import id.zaldaro.core.RelayState
import id.zaldaro.core.RelayStatus
import id.zaldaro.core.SendTarget
import id.zaldaro.core.ShortCode
import id.zaldaro.core.TransferState
import id.zaldaro.core.TrustedDevice
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.discovery.Peer
import id.zaldaro.core.formatBytes
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.transfer.IncomingOffer
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// Main screen: collects the node state and lays out the send, peer, nearby, transfer and dialog sections.
@Composable
private fun ZaldaroScreen(model: MainViewModel) {
    // The node is kept as a State as well as read once, so helper items can read node.value at
    // click time; when model.node emits a new node, the screen recomposes and the collectAsState
    // calls below subscribe to the new node's flows.
    val nodeState = model.node.collectAsState()
    val node = nodeState.value
    val peers by node.peers.collectAsState()
    val relayState = node.relayState.collectAsState()
    // These flags use rememberSaveable, so an open dialog or a pending scroll survives rotation;
    // each is set by a button and cleared by its dialog or effect.
    val showRelaySettings = rememberSaveable { mutableStateOf(false) }
    val showRename = rememberSaveable { mutableStateOf(false) }
    val showTrusted = rememberSaveable { mutableStateOf(false) }
    val showNearby = rememberSaveable { mutableStateOf(false) }
    val trustedState = node.trusted.collectAsState()
    val deviceNameState = model.deviceName.collectAsState()
    // Text typed into the link-or-code field; submitLinkInput returns the value to store back
    // here.
    var pairingTextField by rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current

    val transfers by node.transfers.collectAsState()
    val pendingOffers by node.pendingOffers.collectAsState()
    val error by model.error.collectAsState()
    val showPairing = rememberSaveable { mutableStateOf(false) }
    val nearbyRunning by model.nearby.running.collectAsState()
    val nearbyPeers by model.nearby.peers.collectAsState()
    val nearbyError by model.nearby.error.collectAsState()

    val blockedState = node.blocked.collectAsState()
    val shortCode by model.shortCode.collectAsState()
    // Set only by onPermissionResult and shown by NearbyCard, so the denial message stays until
    // the next permission answer.
    val nearbyPermissionDenied = rememberSaveable { mutableStateOf(false) }

    // The picker has no reference to the target; it relies on chooseTarget having run first in
    // sendTo. Cancelling the picker delivers an empty list, which is still passed on.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        model.sendFiles(uris)
    }

    // result.contents is what the scanner read; only when targetFromLink yields a non-null target
    // does the flow continue to sendTo, otherwise the scan result is dropped silently.
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        model
            .targetFromLink(result.contents)
            ?.let { t -> sendTo(model, pickFiles, t) }
    }
    // The result maps each requested permission to whether it was granted.
    val perms =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            onPermissionResult(model, nearbyPermissionDenied, granted)
        }

    // "Perangkat dekat" jumps to the list of devices around ("Perangkat di sekitar").
    val listState = rememberLazyListState()
    // Index 5 is the "Perangkat di sekitar" title: items 0 to 4 are header, actions, QR button
    // row, relay card and link card. The effect enters composition when the flag turns true, and
    // clearing the flag removes it, so the next tap starts a fresh scroll.
    if (showNearby.value) LaunchedEffect(Unit) { listState.animateScrollToItem(5); showNearby.value = false }
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header with device name, rename button and fingerprint.
        item { headerItem(showRename, deviceNameState, nodeState) }
        item { actionItem(scan, showNearby, trustedState, blockedState, showTrusted) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opens the pairing QR dialog built further down.
                Button(onClick = { showPairing.value = true }) { Text("QR saya") }
            }
        }
        // Relay status card; its callbacks read the node and name states when tapped, not when
        // composed.
        item { relayItem(relayState, showRelaySettings, nodeState, context, deviceNameState, model) }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Kirim lewat link atau kode", fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        value = pairingTextField,
                        onValueChange = { pairingTextField = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Tempel link, atau ketik kode 5 huruf") },
                        singleLine = true,
                    )
                    // A recognised input clears the field; an unrecognised one is returned
                    // unchanged so the user can correct it. Blank input keeps the button disabled.
                    Button(
                        onClick = { pairingTextField = submitLinkInput(model, pickFiles, pairingTextField) },
                        enabled = pairingTextField.isNotBlank(),
                    ) { Text("Kirim") }
                }
            }
        }
        item { Text("Perangkat di sekitar", style = MaterialTheme.typography.titleLarge) }
        // This placeholder refers only to the Wi-Fi peer list; nearby peers have their own rows
        // below.
        if (peers.isEmpty()) {
            item { Text("Belum ada perangkat terdeteksi.") }
        }
        // Fingerprints serve as LazyColumn keys, so they must be unique within the list, since
        // LazyColumn rejects duplicate keys; PeerItemContent returns a function that is invoked
        // with the item scope and index.
        items(peers.size, key = { peers[it].fingerprint }) { i -> PeerItemContent(peers, model, pickFiles, nodeState, trustedState)(this, i) }
        item { nearbyItem(model, perms, nearbyRunning, nearbyPermissionDenied.value, nearbyError) }
        // The "nearby-" prefix keeps these keys apart from the fingerprint keys of the peer rows
        // in the same LazyColumn.
        items(nearbyPeers.size, key = { "nearby-" + nearbyPeers[it].endpointId }) { i ->
            NearbyPeerItem(nearbyPeers, model, pickFiles, trustedState).Content(this, i)
        }
        // The section header appears only when there is at least one transfer, and the clear
        // button only when at least one of them is no longer active.
        if (transfers.isNotEmpty()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Transfer", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    if (transfers.any { !it.isActive }) {
                        TextButton(onClick = ClearFinishedAction(node)) { Text("Bersihkan") }
                    }
                }
            }
        }
        // Transfer rows are keyed by transfer id, so a row keeps its state while others are added
        // or cleared.
        items(transfers.size, key = { transfers[it].id }) { i -> TransferItemContent(transfers, nodeState, trustedState, blockedState)(this, i) }
        // Opens the abuse report page, or shows its address in a toast when no browser is
        // available.
        item { TextButton(onClick = { openUrl(context, AbuseReport.PAGE) }) { Text("Laporkan penyalahgunaan") } }
    }

    // Permintaan terima masuk muncul sebagai dialog, bukan kartu di daftar.
    pendingOffers.firstOrNull()?.let { offer ->
        IncomingDialog(offer)
    }

    // The dialog gets the current lists and the node, and closes by clearing the flag.
    if (showTrusted.value) {
        TrustedDevicesDialog(trustedState.value, blockedState.value, node) { showTrusted.value = false }
    }

    // The short-code dialog is shown whenever the view model holds a code; "new code" reuses the
    // same action as the relay card, and dismissal clears the code through the view model.
    shortCode?.let { code ->
        ShortCodeDialog(code, CreateShortCodeAction(model), model::dismissShortCode)
    }

    // The rename and relay dialogs close themselves through the confirm helpers before the change
    // is passed to the model.
    if (showRename.value) RenameDialog(deviceNameState.value, { showRename.value = false }) { n -> confirmRename(model, showRename, n) }
    if (showRelaySettings.value) RelaySettingsDialog(model.relayUrl, { showRelaySettings.value = false }) { u -> confirmRelayUrl(model, showRelaySettings, u) }
    if (showPairing.value) {
        // The link is encoded once per dialog showing and again if the node instance or its port
        // changes; since remember sits inside the if, closing and reopening the dialog recomputes
        // it.
        val pairingLink = remember(node, node.port) { node.pairingInfo().encode() }
        AlertDialog(
            onDismissRequest = { showPairing.value = false },
            confirmButton = { QrDialogConfirmButton(showPairing) },
            title = { Text("Kirim ke HP ini") },
            text = { QrDialogText(pairingLink) },
        )
    }
    // Both tapping outside and OK dismiss the error through the same view-model action.
    error?.let { msg -> AlertDialog(onDismissRequest = DismissErrorAction(model), confirmButton = { TextButton(onClick = DismissErrorAction(model)) { Text("OK") } }, title = { Text("Gagal") }, text = { Text(msg) }) }
}

/** Titik masuk aplikasi: menampilkan [ZaldaroScreen] dengan [MainViewModel]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider returns the same MainViewModel after configuration changes, so node
        // state and transfers outlive activity recreation.
        val model = ViewModelProvider(this)[MainViewModel::class.java]
        // The whole UI is the themed ZaldaroScreen.
        setContent { ZaldaroTheme { ZaldaroScreen(model) } }
    }
}

/**
 * The picker callback only receives URIs, so the target must be stored in the model before the
 * picker opens; swapping these two steps would send the files to whatever target was chosen
 * earlier.
 */
internal fun sendTo(
    model: MainViewModel,
    launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    target: SendTarget,
) {
    model.chooseTarget(target)
    launcher.launch(arrayOf("*/*"))
}

// Nearby is started only when every requested permission was granted.
private fun onPermissionResult(model: MainViewModel, denied: MutableState<Boolean>, result: Map<String, Boolean>) {
    // all on an empty map is true, so an empty result leaves denied false and starts nearby.
    denied.value = !result.values.all { it }
    if (!denied.value)
        model.startNearby()
}

/**
 * The name Text uses weight(1f, fill = false): a long name shrinks and keeps the "Ganti" button
 * visible, while a short name takes only its own width.
 */
@Composable private fun LazyItemScope.headerItem(
    renameOpen: MutableState<Boolean>,
    deviceAlias: State<String>,
    node: State<ZaldaroNode>,
) {
    Text("Zaldaro", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(deviceAlias.value, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f, fill = false))
        TextButton(onClick = { renameOpen.value = true }) { Text("Ganti") }
    }
    Text("ID: ${node.value.fingerprint}", fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}

/**
 * The scanner accepts QR codes only, leaves the orientation unlocked and stays silent. The nearby
 * button only raises the flag that drives the scroll effect in ZaldaroScreen. The trusted label
 * counts both lists: 3 trusted and none blocked gives "Perangkat tepercaya (3)"; 3 trusted and 1
 * blocked appends " · diblokir (1)".
 */
@Composable private fun LazyItemScope.actionItem(
    scanner: ManagedActivityResultLauncher<ScanOptions, *>,
    nearbyListVisible: MutableState<Boolean>,
    trustedDevices: State<List<TrustedDevice>>,
    blockedDevices: State<List<TrustedDevice>>,
    trustedOpen: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Button(onClick = {
            scanner.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Pindai QR di layar perangkat penerima")
                    .setOrientationLocked(false)
                    .setBeepEnabled(false),
            )
        }) {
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
    TextButton(onClick = { trustedOpen.value = true }) {
        Text(
            "Perangkat tepercaya (${trustedDevices.value.size})" +
                if (blockedDevices.value.isNotEmpty()) " · diblokir (${blockedDevices.value.size})" else "",
        )
    }
}

/**
 * relayConfigured depends only on whether the node has a relay URL; the status text and dot come
 * from relayState.
 */
@Composable private fun LazyItemScope.relayItem(
    relay: State<RelayState>,
    relaySettingsOpen: MutableState<Boolean>,
    node: State<ZaldaroNode>,
    context: Context,
    deviceAlias: State<String>,
    model: MainViewModel,
) {
    val relayState = relay.value
    InternetCard(
        relayConfigured = node.value.relayUrl != null,
        relay = relayState,
        onShare = { shareLinkAction(context, deviceAlias.value, node.value) },
        onSettings = { relaySettingsOpen.value = true },
        onCreate = CreateShortCodeAction(model),
    )
}

/**
 * The shared text carries the device name and the encoded pairing link, sent through the system
 * chooser so the user picks the app.
 */
private fun shareLinkAction(context: Context, recipientName: String, node: ZaldaroNode) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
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
    // A short code is tried first; normalize returns null for anything that is not a code, and
    // only then is the input treated as a link.
    val code = ShortCode.normalize(input)
    if (code != null) {
        // A code has no SendTarget, so chooseCode stores it and the picker opens directly instead
        // of through sendTo.
        model.chooseCode(code)
        launcher.launch(arrayOf("*/*"))
        return ""
    }
    // A link that targetFromLink cannot parse leaves the input unchanged and opens nothing.
    val target = model.targetFromLink(input)
    if (target != null) sendTo(model, launcher, target)
    return if (target != null) "" else input
}

@Composable
private fun LazyItemScope.nearbyItem(
    model: MainViewModel,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    nearbyActive: Boolean,
    permissionDenied: Boolean,
    nearbyError: String?,
) {
    // When this reason is non-null, NearbyCard shows it and hides the toggle.
    val unavailableReason = model.nearby.unavailableReason
    NearbyCard(
        unavailableReason,
        nearbyActive,
        permissionDenied,
        nearbyError,
        {
            // Toggles nearby sharing; starting it first asks for the required permissions.
            if (nearbyActive) model.stopNearby()
            else launcher.launch(nearbyPermissionList())
        },
    )
}

/**
 * The dialog closes first, so it is gone even if the rename fails and the model reports an error.
 */
private fun confirmRename(model: MainViewModel, showRenameDialog: MutableState<Boolean>, name: String) {
    showRenameDialog.value = false
    model.rename(name)
}

/**
 * A null URL, produced by blank input, turns the relay off.
 */
private fun confirmRelayUrl(model: MainViewModel, showRelayDialog: MutableState<Boolean>, url: String?) {
    showRelayDialog.value = false
    model.setRelayUrl(url)
}

@Composable
private fun QrDialogText(value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The QR encodes the pairing link handed in by ZaldaroScreen, drawn at 240dp.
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

/**
 * Stateless relay card: the caller supplies the status and the three callbacks, and the card only
 * decides which text, dot colour and buttons to show.
 */
@Composable
fun InternetCard(
    relayConfigured: Boolean,
    relay: RelayState,
    onShare: () -> Unit,
    onSettings: () -> Unit,
    onCreate: () -> Unit,
) {
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Terima lewat internet", fontWeight = FontWeight.SemiBold)

            // Branches are checked in order: without a URL the relay status is ignored; otherwise
            // Online and Error each get their own message, and any other status reads as still
            // connecting. The dot takes the colour paired with the chosen message.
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
                // A 10dp round dot in the status colour, next to the status text.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(color, CircleShape)
                )
                Text(text, style = MaterialTheme.typography.bodySmall)
            }

            // Share and code only make sense with a relay address, so they are hidden until one is
            // set. The settings button below is always shown.
            if (relayConfigured) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onShare) { Text("Bagikan link") }
                    OutlinedButton(onClick = onCreate) { Text("Buat kode") }
                }
            }
            TextButton(onClick = onSettings) {
                Text("Atur server internet")
            }
        }
    }
}

/**
 * Edits the relay address and hands onSave either null to turn the relay off, or a
 * scheme-and-host URL without a trailing slash.
 */
@Composable
private fun RelaySettingsDialog(
    current: String?,
    onDismiss: () -> Unit,
    onSave: (String?) -> Unit
) {
    // The field starts from the current address, with null shown as empty. rememberSaveable has no
    // key here, so a change to current while the dialog is open does not reset the text.
    val input = rememberSaveable { mutableStateOf(current ?: "") }
    // Blank disables the relay; otherwise only scheme and host (optional trailing slash) are allowed
    val valid = input.value.isBlank() ||
        Regex("^https?://[^\\s/#?]+/?$").matches(input.value.trim())

    // The confirm button is disabled while the input fails the check, and the error line below the
    // field appears at the same time.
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
        confirmButton = { relaySettingsConfirmButton(onSave, input, valid) },
        dismissButton = { relaySettingsDismissButton(onDismiss) },
    )
}

/**
 * Alternate body for the relay settings, with the encryption note, that reads and writes the field
 * through readText and writeRelayText.
 */
@Composable
private fun relaySettingsContent(valid: Boolean, state: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Server relay hanya meneruskan data terenkripsi; isinya tidak bisa dibaca server. " +
                "Kosongkan untuk memakai Wi-Fi saja.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = readText(state),
            onValueChange = { writeRelayText(state, it) },
            singleLine = true,
            placeholder = { Text("https://relay.example/") },
            isError = !valid,
        )
    }
}

/**
 * Saving is enabled only for valid input, so onSave never receives a path.
 */
@Composable
private fun relaySettingsConfirmButton(
    onSave: (String?) -> Unit,
    state: MutableState<String>,
    valid: Boolean,
) {
    Button(
        onClick = {
            // Trailing slashes are dropped; a blank URL clears the relay.
            val url = readText(state).trim().trimEnd('/')
            onSave(if (url.isBlank()) null else url)
        },
        enabled = valid,
    ) {
        Text("Simpan")
    }
}

@Composable
private fun relaySettingsDismissButton(onDismiss: () -> Unit) {
    // Cancel closes without calling onSave, so the relay address stays as it was.
    TextButton(onClick = onDismiss) {
        Text("Batal")
    }
}

/** The runtime permissions the mode needs on the current Android version. */
private fun nearbyPermissionList(): Array<String> {
    // The three version checks overlap: below API 31 only the two location permissions are
    // requested, API 31 and 32 request five (location plus Bluetooth), and API 33 and above
    // request four (Bluetooth plus nearby Wi-Fi).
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
    // Stateless card for the nearby mode; the caller owns the running, denied and error values and
    // the toggle.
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
            // Messages take precedence in this order: unavailable, error, permission denied,
            // running, then the default explanation. So an error hides the denial text, and the
            // running text shows only when there is neither.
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
            // When the mode is unavailable the card becomes text only, with no toggle to start it.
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
    // The whole card is the tap target for sending to this nearby peer.
    Card(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onSend),
    ) {
        nearbyPeerRowContent(peer, trusted)
    }
}

@Composable
internal fun PeerRow(peer: Peer, trusted: Boolean, onSend: () -> Unit) {
    // Wi-Fi peer row: tapping anywhere on the card starts the send to this peer.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onSend)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(peer.name, fontWeight = FontWeight.SemiBold)
                // The subtitle is the peer's platform, with a trusted mark appended when the
                // caller says the device is trusted.
                Text(
                    peer.platform + if (trusted) " · ✓ Tepercaya" else "",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text("Kirim", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun nearbyPeerRowContent(peer: NearbyPeer, trusted: Boolean) {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(peer.name, fontWeight = FontWeight.SemiBold)
            // Nearby peers show a fixed "Tanpa Wi-Fi" label in place of a platform name.
            Text("Tanpa Wi-Fi" + if (trusted) " · ✓ Tepercaya" else "", style = MaterialTheme.typography.bodySmall)
        }
        Text("Kirim", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun TransferRow(
    state: TransferState,
    canTrust: Boolean,
    onTrust: () -> Unit,
    canBlock: Boolean,
    onBlock: () -> Unit,
    onCancel: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // The card only wraps transferRowContent; all trust, block and cancel callbacks pass
        // straight through.
        transferRowContent(state, onCancel, canTrust, onTrust, canBlock, onBlock)
    }
}

/**
 * Plain read of a Long state; reading inside composition subscribes the caller to its changes.
 */
private fun transferRowValue(state: MutableState<Long>): Long = state.value

private fun setTransferRowValue(state: MutableState<Long>, value: Long) {
    state.value = value
}

/**
 * The stored location is a URI string; it is parsed here and opened with the MIME type recorded in
 * the file metadata.
 */
internal fun openReceivedFileAt(
    context: Context,
    contentUri: String,
    meta: FileMeta,
) {
    openReceivedFile(context, Uri.parse(contentUri), meta.mimeType)
}

/**
 * The report body is built from the whole transfer state and sent through the same mail path as
 * reports from the incoming dialog.
 */
internal fun reportAbuse(context: Context, state: TransferState) {
    sendReport(context, AbuseReport.body(state))
}

private fun openReceivedFile(context: Context, uri: Uri, mimeType: String?) {
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mimeType ?: context.contentResolver.getType(uri) ?: "*/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Tidak ada aplikasi untuk membuka file ini", Toast.LENGTH_SHORT).show()
    }
}

/** Buka riwayat unduhan untuk lokasi folder "Zaldaro/" berada. */
internal fun openDownloads(context: Context) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the call start the downloads view from a context that is not
        // an activity.
        context.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        // The fallback toast names the Download/Zaldaro folder so the user can find the files by
        // hand.
        Toast.makeText(
            context,
            "Buka aplikasi Files lalu masuk ke folder Download/Zaldaro",
            Toast.LENGTH_LONG,
        ).show()
    }
}

private fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        // With no browser the URL is shown as text in a long toast.
        Toast.makeText(context, url, Toast.LENGTH_LONG).show()
    }
}

private fun sendReport(context: Context, body: String) {
    try {
        // The report goes out as a mailto URI built by AbuseReport.mailto, opened with
        // ACTION_SENDTO.
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(AbuseReport.mailto(body))))
    } catch (_: ActivityNotFoundException) {
        // With no mail app the web report page is opened instead, and openUrl falls back to a
        // toast in turn, so a report never ends in a crash.
        openUrl(context, "https://share.example/lapor")
    }
}

@Composable
private fun ShortCodeDialog(
    code: ShortCode,
    onNew: () -> Unit,
    onDismiss: () -> Unit,
) {
    // now is a ticking clock for the countdown; the loop refreshes it every second.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on the code, the loop restarts when a new code is shown and is cancelled when the
    // dialog leaves composition, so the endless while needs no exit.
    LaunchedEffect(code) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // The remaining time is clamped at 0 so an expired code never shows a negative countdown.
    val remaining = (code.expiresAt - now).coerceAtLeast(0L)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Selesai") } },
        dismissButton = { TextButton(onClick = onNew) { Text("Buat kode baru") } },
        title = { Text("Kode untuk penerima") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    code.code.chunked(1).joinToString(" "),
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    color = if (remaining > 0) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outline
                    },
                )
                // Example: 125000 ms left gives min = 2 and sec = 125 % 60 = 5, padded to "05", so
                // the text reads "2:05". After expiry the text switches and the code turns to the
                // outline colour.
                val status = if (remaining > 0) {
                    val min = remaining / 60_000
                    val sec = "%02d".format(remaining / 1_000 % 60)
                    "Ketik kode ini di Zaldaro pengirim (atau di share.example). " +
                        "Berlaku $min:$sec lagi, hanya sekali pakai."
                } else {
                    "Kode sudah kedaluwarsa. Buat kode baru."
                }
                Text(status, style = MaterialTheme.typography.bodySmall)
                Text(
                    "Saat file datang, cocokkan kode verifikasi 6 angka di kedua " +
                        "layar sebelum menekan Terima.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

// Tombol, daftar file dan kode verifikasi dialog tawaran masuk (lihat IncomingDialog).
@Composable
internal fun incomingDialogConfirm(offer: PendingOffer, trust: MutableState<Boolean>) {
    // The trust flag only changes through the checkbox, which trusted peers never see, so for
    // them accept always receives false.
    Button(onClick = { offer.accept(trust.value) }) { Text("Terima") }
}

/**
 * Block and reject are separate actions on the same pending offer; the block button is listed
 * first in the row.
 */
@Composable
internal fun incomingDialogDismiss(offer: PendingOffer) {
    Row(verticalAlignment = Alignment.Top) {
        TextButton(onClick = OfferBlockAction(offer)) { Text("Blokir pengirim") }
        TextButton(onClick = OfferRejectAction(offer)) { Text("Tolak") }
    }
}

/**
 * Up to five file names are listed, then a count of the rest: eight files show five lines and "…
 * dan 3 file lainnya". The total line uses the offer's totalSize, not a sum of the listed files.
 */
@Composable
internal fun incomingDialogText(incoming: IncomingOffer, offer: PendingOffer, trust: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        incoming.files.take(5).forEach { f ->
            Text("• ${f.name} (${formatBytes(f.size)})")
        }
        if (incoming.files.size > 5) Text("… dan ${incoming.files.size - 5} file lainnya")
        Text("Total ${formatBytes(incoming.totalSize)}")
        Spacer(Modifier.height(8.dp))
        // For an untrusted peer the verification code and the trust checkbox are shown, and the
        // checkbox feeds the flag that incomingDialogConfirm passes to accept.
        if (offer.trusted) {
            // Tepercaya → tidak perlu kode OOB
            Text("✓ Perangkat tepercaya", fontWeight = FontWeight.SemiBold)
        } else {
            Text("Pastikan kode ini sama dengan di perangkat pengirim:")
            Text(
                incoming.verificationCode,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = trust.value, onCheckedChange = { trust.value = it })
                Text("Percayai perangkat ini (kode sudah cocok)", style = MaterialTheme.typography.bodySmall)
            }
        }
        // The context is read during composition because the onClick lambda below cannot read
        // LocalContext.
        val context = LocalContext.current
        Row(verticalAlignment = Alignment.Top) {
            // Reporting from the dialog uses the offer's peer name, public key and file names with
            // the current time, and does not accept or reject the offer.
            TextButton(onClick = {
                sendReport(context, AbuseReport.body(incoming.peerName, incoming.peerPublicKey,
                    incoming.files.map { it.name }, System.currentTimeMillis(), "-"))
            }) { Text("Laporkan") }
        }
    }
}

/** Hapus transfer masuk yang sudah selesai: file tersimpannya dan barisnya di daftar. */
internal fun removeTransfer(context: Context, state: TransferState) {
    // Each saved file is deleted on its own inside runCatching, so one failed delete neither stops
    // the others nor the removal of the row.
    state.locations.forEach { runCatching { context.contentResolver.delete(Uri.parse(it), null, null) } }
    (context as? ComponentActivity)?.let { ViewModelProvider(it)[MainViewModel::class.java].node.value.remove(state.id) }
}

@Composable
private fun TransferCard(session: UiSession, onCancel: () -> Unit) {
    // The progress fraction becomes a rounded percentage: 0.4567 gives 45.67, shown as 46%.
    val p = (session.progress * 100).roundToInt()
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // Card for a session: participant line, direction, optional file name, progress bar
            // and byte counts.
            Text(stringResource(R.string.ParticipantFmt, session.peerName, session.sessionId))
            Text(
                if (session.isSend) stringResource(R.string.StatusSending)
                else stringResource(R.string.StatusReceiving),
                fontWeight = FontWeight.SemiBold
            )
            session.fileName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            LinearProgressIndicator(progress = { session.progress }, modifier = Modifier.fillMaxWidth())
            Text("$p%  ·  ${formatBytes(session.done)} / ${formatBytes(session.total)}")
            // The folder note appears only for incoming sessions that can save into a folder.
            if (!session.isSend && session.folderCapable)
                Text(stringResource(R.string.FolderNote), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onCancel) { Text(stringResource(R.string.Cancel)) }
        }
    }
}

@Composable
private fun ResultCard(ok: Boolean, message: String, onClear: () -> Unit) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // The title depends only on ok; message carries the detail and onClear is called by
            // the close button.
            Text(if (ok) stringResource(R.string.ResultSuccess) else stringResource(R.string.ResultFailed), fontWeight = FontWeight.Bold)
            Text(message)
            TextButton(onClick = onClear) { Text(stringResource(R.string.Close)) }
        }
    }
}

// Card content of a trusted device: name and fingerprint on the left, an action button on the right.
@Composable
fun ColumnScope.deviceCardContent(
    onClick: () -> Unit,
    device: TrustedDevice,
    label: String
) {
    // The name column takes weight(1f), so it fills the remaining width and the action button sits
    // at the right edge whatever the label.
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1.0f)) {
            Text(
                text = device.name,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = device.fingerprint,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        TextButton(onClick = onClick) {
            Text(text = label)
        }
    }
}

/**
 * Like the helpers below, this only returns the current state value; a call inside composition
 * subscribes the caller to changes.
 */
fun readZaldaroNode(state: State<ZaldaroNode>): ZaldaroNode {
    return state.value
}

private fun readPeers(state: State<List<Peer>>): List<Peer> {
    return state.value
}

private fun readRelayState(state: State<RelayState>): RelayState {
    return state.value
}

fun readTrustedDevices(state: State<List<TrustedDevice>>): List<TrustedDevice> {
    return state.value
}

private fun readText(state: State<String>): String {
    return state.value
}

/**
 * Like the other write helpers, this replaces the state value, which makes readers of that state
 * recompose.
 */
private fun writeText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun readTransfers(state: State<List<TransferState>>): List<TransferState> {
    return state.value
}

private fun readPendingOffers(state: State<List<PendingOffer>>): List<PendingOffer> {
    return state.value
}

private fun readSelectedName(state: State<String>): String {
    return state.value
}

private fun readFlag(state: State<Boolean>): Boolean {
    return state.value
}

private fun readNearbyPeers(state: State<List<NearbyPeer>>): List<NearbyPeer> {
    return state.value
}

private fun readSelectedLabel(state: State<String>): String {
    return state.value
}

fun readTrustedDevicesAlt(state: State<List<TrustedDevice>>): List<TrustedDevice> {
    return state.value
}

private fun readShortCode(state: State<ShortCode>): ShortCode {
    return state.value
}

private fun writeRelayText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeRenameText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * T is erased at runtime, so the cast is unchecked and the given throwable is rethrown as it is;
 * the Nothing return lets callers use the call as an expression.
 */
private fun <T : Throwable> rethrow(thrown: Throwable): Nothing = throw (thrown as T)
