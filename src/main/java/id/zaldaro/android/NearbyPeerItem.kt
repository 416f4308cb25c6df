/*
 * Draws one row of the nearby-peer list: takes the peer at index, marks it trusted by fingerprint
 * and hands NearbyPeerRow a pick action.
 */
package id.zaldaro.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import id.zaldaro.core.TrustedDevice

internal class NearbyPeerItem(
    private val items: List<NearbyPeer>,
    private val vm: MainViewModel,
    private val pickFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val trusted: State<List<TrustedDevice>>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val peer = items[index]
        // A peer is trusted when its fingerprint matches any stored trusted device.
        val isTrusted =
            trusted.value.any { it.fingerprint == peer.fingerprint }
        // Keyed on vm, peer and pickFiles, so recompositions reuse one action object until any of
        // those changes.
        val onPick = remember(vm, peer, pickFiles) { ChooseNearbyAction(vm, peer, pickFiles) }
        NearbyPeerRow(peer, isTrusted, onPick)
    }
}
