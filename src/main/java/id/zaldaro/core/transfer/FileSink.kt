package id.zaldaro.core.transfer

import java.io.OutputStream

/**
 * Tempat tujuan bytes sebuah file masuk.
 */
interface FileSink {
    /**
     * Receives the file bytes until commit() or abort() ends the sink.
     */
    val output: OutputStream

    /** Finalisasi; kembalikan lokasi akhir file. */
    fun commit(): String

    /** Batalkan; buang data parsial. */
    fun abort()
}
