/*
 * Composable content for one row of a lazy peer list. It takes the peer at the given index and
 * marks it trusted when a trusted device shares its fingerprint. It then renders the peer with
 * PeerRow and a send handler. The handler is remembered, so recomposition reuses one
 * SendToPeerAction until the view model, picker, node state or peer changes.
 */
package id.zaldaro.android

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.TrustedDevice
import id.zaldaro.core.discovery.Peer

class PeerItemContent(
    private val items: List<Peer>,
    private val vm: MainViewModel,
    private val pickFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val nodeState: State<ZaldaroNode>,
    private val trustedState: State<List<TrustedDevice>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val peer = items[index]
        // Reading the trusted list State here makes a change to that list recompose this row.
        val trusted = trustedState.value.any { it.fingerprint == peer.fingerprint }
        val onSend = remember(vm, pickFiles, nodeState, peer) { SendToPeerAction(peer, nodeState, vm, pickFiles) }
        PeerRow(peer = peer, trusted = trusted, onSend = onSend)
    }
}
