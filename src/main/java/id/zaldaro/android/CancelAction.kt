/*
 * Click handler that cancels one transfer by its id, on the node the state holds at click time.
 */
package id.zaldaro.android

import androidx.compose.runtime.State

import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.TransferState

internal class CancelAction(
    private val transfer: TransferState,
    private val nodeState: State<ZaldaroNode>,
) : () -> Unit {
    override fun invoke() { nodeState.value.cancel(transfer.id) }
}
