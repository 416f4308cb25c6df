package id.zaldaro.core.transfer

/**
 * Rejected means the receiver declined. Failed carries a readable reason.
 */
sealed class TransferOutcome {
    /** Berhasil terkirim; [locations] berisi jalur/URI penyimpanan per file (sisi penerima). */
    data class Completed(val locations: List<String>) : TransferOutcome()

    data object Rejected : TransferOutcome()
    data class Failed(val message: String) : TransferOutcome()
}
