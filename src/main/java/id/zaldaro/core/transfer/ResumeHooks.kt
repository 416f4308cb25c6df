package id.zaldaro.core.transfer

import id.zaldaro.core.protocol.FileMeta

/** Callback untuk resume lintas-sesi. */
interface ResumeHooks {
    /** Mulai/buka data parsial untuk transferId dari peer ini, atau null. */
    @Throws(InterruptedException::class)
    fun begin(peerFingerprint: String, transferId: String, files: List<FileMeta>): PartialReceive?

    /** Transfer selesai. */
    fun end()

    /** Transfer terputus — simpan progres agar bisa dilanjutkan nanti. */
    fun suspend(partial: PartialReceive)
}
