package id.zaldaro.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.PendingOffer
import id.zaldaro.core.RelayState
import id.zaldaro.core.ShortCode
import id.zaldaro.core.TransferState
import id.zaldaro.core.TrustedDevice
import id.zaldaro.core.discovery.Peer

// Card content of a trusted device: name and fingerprint on the left, an action button on the right.
@Composable
fun ColumnScope.deviceCardContent(
    onClick: () -> Unit,
    device: TrustedDevice,
    label: String
) {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives this column all width left over after the button, so the button keeps its
        // size at the right edge while long names and fingerprints get the squeeze.
        Column(modifier = Modifier.weight(1.0f)) {
            Text(
                text = device.name,
                fontWeight = FontWeight.SemiBold
            )
            // Monospace gives every fingerprint character the same width.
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
 * Reading value during composition subscribes the calling scope to this State, so that scope
 * recomposes whenever the value changes; the other read helpers below follow the same rule.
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
 * Assigning value invalidates every scope that read this State; if the State uses structural
 * equality, writing an equal string triggers no recomposition.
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

// Recompose entry points: each re-invokes its composable with the changed flags forced.
fun zaldaroScreenUpdate(model: MainViewModel, i: Int, composer: Composer, i1: Int) {
    // Or-ing 1 sets bit 0 of the changed flags, which stops the callee from skipping on unchanged
    // arguments.
    ZaldaroScreen(model, composer, updateChangedFlags(i or 1))
}

fun deviceCardUpdate(device: TrustedDevice, s: String, onClick: () -> Unit, i: Int, composer: Composer, i1: Int) {
    DeviceCard(device, s, onClick, composer, updateChangedFlags(i or 1))
}

fun incomingDialogUpdate(offer: PendingOffer, i: Int, composer: Composer, i1: Int) {
    IncomingDialog(offer, composer, updateChangedFlags(i or 1))
}

fun internetCardUpdate(z: Boolean, state: RelayState, onA: () -> Unit, onB: () -> Unit, onC: () -> Unit, i: Int, composer: Composer, i1: Int) {
    InternetCard(z, state, onA, onB, onC, composer, updateChangedFlags(i or 1))
}

fun nearbyCardUpdate(s: String, z: Boolean, z1: Boolean, s1: String, onClick: () -> Unit, i: Int, composer: Composer, i1: Int) {
    NearbyCard(s, z, z1, s1, onClick, composer, updateChangedFlags(i or 1))
}

fun nearbyPeerRowUpdate(peer: NearbyPeer, z: Boolean, onClick: () -> Unit, i: Int, composer: Composer, i1: Int) {
    NearbyPeerRow(peer, z, onClick, composer, updateChangedFlags(i or 1))
}

fun peerRowUpdate(peer: Peer, z: Boolean, onClick: () -> Unit, i: Int, composer: Composer, i1: Int) {
    PeerRow(peer, z, onClick, composer, updateChangedFlags(i or 1))
}

fun qrImageUpdate(s: String, modifier: Modifier, i: Int, composer: Composer, i1: Int) {
    QrImage(s, modifier, composer, updateChangedFlags(i or 1))
}

fun relaySettingsDialogUpdate(s: String, onDismiss: () -> Unit, onSave: (String) -> Unit, i: Int, composer: Composer, i1: Int) {
    RelaySettingsDialog(s, onDismiss, onSave, composer, updateChangedFlags(i or 1))
}

fun renameDialogUpdate(s: String, onDismiss: () -> Unit, onSave: (String) -> Unit, i: Int, composer: Composer, i1: Int) {
    RenameDialog(s, onDismiss, onSave, composer, updateChangedFlags(i or 1))
}

fun shortCodeDialogUpdate(code: ShortCode, onA: () -> Unit, onB: () -> Unit, i: Int, composer: Composer, i1: Int) {
    ShortCodeDialog(code, onA, onB, composer, updateChangedFlags(i or 1))
}

fun transferRowUpdate(state: TransferState, z: Boolean, onA: () -> Unit, z1: Boolean, onB: () -> Unit, onC: () -> Unit, i: Int, composer: Composer, i1: Int) {
    TransferRow(state, z, onA, z1, onB, onC, composer, updateChangedFlags(i or 1))
}

fun trustedDevicesDialogUpdate(list: List<TrustedDevice>, list1: List<TrustedDevice>, node: ZaldaroNode, onDismiss: () -> Unit, i: Int, composer: Composer, i1: Int) {
    TrustedDevicesDialog(list, list1, node, onDismiss, composer, updateChangedFlags(i or 1))
}

/**
 * The cast to T is unchecked and erased to Throwable, so it never fails; the given throwable is
 * always thrown unchanged, and the Nothing return type lets a call stand where any value type is
 * expected.
 */
private fun <T : Throwable> rethrow(thrown: Throwable): Nothing = throw (thrown as T)
