package id.zaldaro.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.zaldaro.core.TransferState
import id.zaldaro.core.discovery.Peer

@Composable
private fun PeerRow(peer: Peer, trusted: Boolean, onSend: () -> Unit) {
    // The whole card is the tap target, so tapping anywhere on the row calls onSend; the "Kirim"
    // text is only a label.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onSend)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the name column all the leftover width, which keeps the "Kirim"
            // label pinned to the right edge.
            Column(Modifier.weight(1f)) {
                Text(peer.name, fontWeight = FontWeight.SemiBold)
                // The trusted marker is appended only when trusted is true; otherwise the line
                // shows just the platform.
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
private fun NearbyPeerRow(peer: NearbyPeer, trusted: Boolean) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(peer.name, fontWeight = FontWeight.SemiBold)
                // This row shows a fixed label instead of a platform, with the same trusted
                // suffix.
                Text("Tanpa Wi-Fi" + if (trusted) " · ✓ Tepercaya" else "", style = MaterialTheme.typography.bodySmall)
            }
            Text("Kirim", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun TransferRow(
    state: TransferState,
    canTrust: Boolean,
    onTrust: () -> Unit,
    canBlock: Boolean,
    onBlock: () -> Unit,
    onCancel: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        transferRowContent(state, onCancel, canTrust, onTrust, canBlock, onBlock)
    }
}
