package id.zaldaro.core

import id.zaldaro.core.protocol.FileMeta

/**
 * Snapshot of one transfer session.
 */
data class TransferState(
    val id: String,
    val direction: Direction,
    val peerName: String,
    val files: List<FileMeta>,
    val status: TransferStatus,
    val transferred: Long = 0,
    val total: Long = files.sumOf { it.size },
    /** Verification code for the session, if known. */
    val verificationCode: String? = null,
    /** Whether the peer's public key has been verified. */
    val keyVerified: Boolean = false,
    val peerPublicKey: ByteArray? = null,
    /** Set when the session went through the relay. */
    val viaRelay: Boolean = false,
    /** Set when the session was set up through nearby discovery. */
    val viaNearby: Boolean = false,
    /** Optional status message. */
    val message: String? = null,
    /** Locations of the transferred files. */
    val locations: List<String> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
) {
    // Only Connecting, WaitingForAccept and Transferring count as active. Completed, Rejected,
    // Failed and Cancelled are inactive, and any status added to TransferStatus is also inactive
    // unless it is listed here.
    val isActive: Boolean
        get() = status == TransferStatus.Connecting ||
            status == TransferStatus.WaitingForAccept ||
            status == TransferStatus.Transferring

    /** Time since start, up to the finish time or now while still running; null if not started. */
    val durationMs: Long?
        get() = startedAt?.let { (finishedAt ?: System.currentTimeMillis()) - it }
}
