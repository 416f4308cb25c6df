/*
 * Click handler that trusts a transfer's peer by public key and name, on the node the state holds
 * at click time.
 */
package id.zaldaro.android

import androidx.compose.runtime.State

import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.TransferState

internal class TrustAction(
    private val key: ByteArray?,
    private val transfer: TransferState,
    private val nodeState: State<ZaldaroNode>,
) : () -> Unit {
    override fun invoke() {
        // A null key makes the click do nothing.
        key?.let { nodeState.value.trust(it, transfer.peerName) }
    }
}
