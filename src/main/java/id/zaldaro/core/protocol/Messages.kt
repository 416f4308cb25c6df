package id.zaldaro.core.protocol

/** Konstanta versi protokol & parameter transfer bersama. */
const val PROTOCOL_VERSION = 1

/** Ukuran blok baca/tulis socket (60 KiB). */
const val CHUNK_SIZE = 60 * 1024

/** Port TCP transfer default ("41830"). */
const val DEFAULT_TRANSFER_PORT = 41_830

/** Normalisasi nama berkas agar aman dipakai di penyimpanan lokal (tanpa traversal/karakter ilegal). */
fun sanitizeFileName(name: String): String {
    val base = name.substringAfterLast('/').substringAfterLast('\\')
    // Leading dots are stripped, so the result is never "." or "..".
    val cleaned = base.filter { it.code >= 0x20 && it !in "<>:\"|?*" }.trim().trimStart('.')
    // A name stripped to nothing falls back to "file".
    return cleaned.take(200).ifEmpty { "file" }
}
