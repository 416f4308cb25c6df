package id.zaldaro.core.transfer

import id.zaldaro.core.protocol.FileMeta

/**
 * Permintaan transfer masuk dari peer, plus kode verifikasinya.
 */
data class IncomingOffer(
    val peerName: String,
    val peerPlatform: String,
    val peerFingerprint: String,
    val verificationCode: String,
    val files: List<FileMeta>,
    val peerPublicKey: ByteArray = ByteArray(0),
    /** true = pengirim minta transfer yang sama dilanjutkan (bukan yang baru). */
    val resuming: Boolean = false,
) {
    /**
     * Sum of all file sizes, recomputed on each read; sizes 3 and 5 give 8, no files give 0.
     */
    val totalSize: Long get() = files.sumOf { it.size }
}
