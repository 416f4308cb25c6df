package id.zaldaro.core

import id.zaldaro.core.crypto.fingerprintOf
import id.zaldaro.core.relay.RelayClient
import java.net.URLEncoder

/**
 * Bahan email pelaporan penyalahgunaan — murni (tanpa Android).
 *
 * Laporan menyertakan konteks yang tersedia: sidik jari pengirim + ruang
 * relay-nya (dari kunci publiknya), nama file, waktu, jalur, dan uraian
 * singkat dari pelapor.
 */
object AbuseReport {
    const val EMAIL = "support@fileshare.example"
    const val PAGE = "https://fileshare.example/lapor"
    const val SUBJECT = "Laporan penyalahgunaan"

    fun body(
        peerName: String,
        peerPublicKey: ByteArray?,
        fileNames: List<String>,
        at: Long,
        via: String,
    ): String = buildString {
        appendLine("Saya ingin melaporkan kiriman lewat Zaldaro.")
        appendLine()
        appendLine("Pengirim: $peerName")
        // Only 32-byte keys get an ID and relay room; a null key or any other length omits both
        // lines.
        if (peerPublicKey != null && peerPublicKey.size == 32) {
            appendLine("ID pengirim: ${fingerprintOf(peerPublicKey)}")
            appendLine("Ruang relay pengirim: ${RelayClient.roomFor(peerPublicKey)}")
        }
        appendLine("Waktu: ${formatTime(at)}")
        appendLine("Jalur: $via")
        // At most 10 names are listed; 12 files print 10 names and then ", …".
        appendLine("File: ${fileNames.take(10).joinToString(", ")}${if (fileNames.size > 10) ", …" else ""}")
        appendLine()
        appendLine("Uraian singkat (apa yang terjadi dan mengapa melanggar):")
        // The two blank lines leave space for the reporter's own description.
        appendLine()
        appendLine()
        appendLine("(Jangan lampirkan file yang dilaporkan.)")
    }

    /** Mengisi bahan laporan dari sebuah transfer. */
    fun body(t: TransferState): String = body(
        peerName = t.peerName,
        peerPublicKey = t.peerPublicKey,
        fileNames = t.files.map { it.name },
        at = t.finishedAt ?: t.createdAt,
        via = when {
            // When both flags are set, relay takes precedence over nearby.
            t.viaRelay -> "internet (relay)"
            t.viaNearby -> "tanpa Wi-Fi (Bluetooth/Wi-Fi Direct)"
            else -> "Wi-Fi yang sama"
        },
    )

    /** URI `mailto:` alamat resmi dengan subjek & isi terisi. */
    fun mailto(body: String): String =
        "mailto:$EMAIL?subject=${enc(SUBJECT)}&body=${enc(body)}"

    // URLEncoder memakai `+` utk spasi; mailto butuh `%20` agar terbaca benar.
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
