package id.zaldaro.core

import id.zaldaro.core.transfer.IncomingOffer
import kotlinx.coroutines.CompletableDeferred

/**
 * Tawaran masuk yang menunggu keputusan pengguna di UI.
 */
class PendingOffer(
    val transferId: String,
    val offer: IncomingOffer,
    val trusted: Boolean,
    private val decision: CompletableDeferred<Boolean>,
    private val onTrust: () -> Unit,
    private val onBlock: () -> Unit,
) {
    /** Terima transfer; bila [trustDevice], [onTrust] dipanggil lebih dulu. */
    fun accept(trustDevice: Boolean = false) {
        // onTrust runs before complete, so trust is recorded before the waiting side resumes.
        if (trustDevice) onTrust()
        decision.complete(true)
    }

    fun reject() {
        // complete only takes effect on the first call, so any later accept, reject or block
        // leaves the earlier decision in place.
        decision.complete(false)
    }

    /** Tolak dan blokir pengirim lewat [onBlock]. */
    fun block() {
        onBlock()
        decision.complete(false)
    }
}
