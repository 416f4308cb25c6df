package id.zaldaro.core.transfer

import id.zaldaro.core.protocol.FileMeta

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class PartialReceive @Throws(NoSuchAlgorithmException::class) constructor(val files: List<FileMeta>) {
    /** Index file yang sedang masuk. */
    internal var index = 0
    /** Byte yang sudah ditulis ke file ke-`index`. */
    internal var written = 0L
    internal var digest: MessageDigest = sha256()
    internal var sink: id.zaldaro.core.transfer.FileSink? = null
    /** Lokasi file yang sudah komit (cocok dengan files.take(index)). */
    val locations = mutableListOf<String>()

    /**
     * Completed files plus current bytes: sizes 10 and 20, index 1, written 5 give 15.
     */
    val transferred: Long get() = files.take(index).sumOf { it.size } + written

    /** Tutup dan batalkan sink yang masih terbuka. */
    fun abort() {
        // Failures are ignored so abort() still runs after close; sink then becomes null.
        sink?.let { s ->
            runCatching { s.output.close() }
            runCatching { s.abort() }
        }
        sink = null
    }
}
