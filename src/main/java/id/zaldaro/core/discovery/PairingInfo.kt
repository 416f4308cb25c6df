package id.zaldaro.core.discovery

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

/**
 * Paket kode berbagi: kunci publik, lalu cara menjangkaunya —
 * langsung (`port` + `addresses`) ATAU lewat relay (`relayUrl` + `room`). Formatnya URL:
 *
 * ```
 * zaldaro://pair?v=1&<kunci>=<nilai>&…
 * https://<host-relay>/#…sama di belakang tanda pagar…
 * ```
 *
 * Varian `https://` memakai formulir yang sama di sebelah `#`; basis relay diambil dari
 * skema, host dan port tautan itu sendiri.
 *
 * Kunci publik dikirim mentah (base64 URL-safe, tanpa padding) dan harus 32 bita.
 */
data class PairingInfo(
    val name: String,
    val publicKey: ByteArray,
    /** 0 ketika tidak ada alamat langsung (lihat [relayUrl]). */
    val port: Int = 0,
    val addresses: List<String> = emptyList(),
    /** Basis relay; hanya ada bersama [room]. */
    val relayUrl: String? = null,
    val room: String? = null,
) {
    fun encode(): String {
        val q = buildList {
            add("n" to name)
            add("k" to Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey))
            room?.let { add("r" to it) }
            if (port > 0) add("p" to port.toString())
            if (addresses.isNotEmpty()) add("a" to addresses.joinToString(","))
        }.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
        return if (relayUrl != null && room != null) "${relayUrl.trimEnd('/')}/#$q"
        else "zaldaro://pair?v=1&$q"
    }

    companion object {
        fun decode(text: String): PairingInfo? = runCatching {
            val uri = URI(text.trim())
            val (q, relayBase) = when {
                uri.scheme == "zaldaro" && uri.host == "pair" -> uri.rawQuery to null
                (uri.scheme == "https" || uri.scheme == "http") && uri.rawFragment != null ->
                    // basis relay = skema, host dan port tautan https itu sendiri
                    uri.rawFragment to URI(uri.scheme, null, uri.host, uri.port, null, null, null).toString()
                else -> return null
            }
            val f = q.split('&').filter { '=' in it }.associate {
                val (k, v) = it.split('=', limit = 2); k to URLDecoder.decode(v, "UTF-8")
            }
            val pub = Base64.getUrlDecoder().decode(f.getValue("k"))
            val port = f["p"]?.toInt() ?: 0
            val room = f["r"]?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{22}")) }
            require(pub.size == 32 && port in 0..65535)
            // Sebuah kursi harus menjawab dengan SESUATU — alamat atau ruang relay.
            require(port > 0 || room != null) { "Link tidak berisi alamat maupun ruang relay" }
            PairingInfo(
                name = (f["n"] ?: "").take(64),
                publicKey = pub,
                port = port,
                addresses = (f["a"] ?: "").split(',').filter { it.isNotBlank() }.take(8),
                relayUrl = if (room != null) relayBase else null,
                room = if (relayBase != null) room else null,
            )
        }.getOrNull()

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    }
}
