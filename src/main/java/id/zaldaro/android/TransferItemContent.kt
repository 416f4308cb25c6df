/*
 * Composable content for one row of a lazy transfer list. It takes the transfer at the index and
 * uses its peer public key to decide whether trust and block buttons apply. It passes remembered
 * trust, block and cancel handlers to TransferRow. Each handler is remembered with its inputs as
 * keys, so a new transfer object gives new handlers.
 */
package id.zaldaro.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.Direction
import id.zaldaro.core.TransferState
import id.zaldaro.core.TrustedDevice

class TransferItemContent(
    private val items: List<TransferState>,
    private val nodeState: State<ZaldaroNode>,
    private val trustedState: State<List<TrustedDevice>>,
    private val blockedState: State<List<TrustedDevice>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val transfer = items[index]
        val peerKey = transfer.peerPublicKey
        // Trust is offered only when the peer key is known and no trusted device has the same key
        // bytes; contentEquals compares array contents, where == on ByteArray would compare
        // identity.
        val trustable = peerKey != null && trustedState.value.none { it.publicKeyBytes.contentEquals(peerKey) }
        // Built even when peerKey is null; canTrust is then false and TrustAction ignores clicks.
        val onTrust = remember(peerKey, nodeState, transfer) { TrustAction(peerKey, transfer, nodeState) }
        // Only a received transfer from a peer that isn't blocked yet can be blocked.
        val blockable = peerKey != null &&
            transfer.direction == Direction.Receive &&
            blockedState.value.none { it.publicKeyBytes.contentEquals(peerKey) }
        val onBlock = remember(peerKey, nodeState, transfer) { BlockAction(peerKey, transfer, nodeState) }
        // Cancel needs no peer key, so it is keyed only on node state and transfer.
        val onCancel = remember(nodeState, transfer) { CancelAction(transfer, nodeState) }
        TransferRow(
            state = transfer,
            canTrust = trustable,
            onTrust = onTrust,
            canBlock = blockable,
            onBlock = onBlock,
            onCancel = onCancel,
        )
    }
}
