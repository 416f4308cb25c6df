package id.zaldaro.core.discovery

/**
 * Satu perangkat ZALDARO yang ditemukan: nama, platform, kunci publik beserta sidik jarinya,
 * dan alamat [host]:[port] tempat ia bisa dihubungi.
 */
data class Peer(
    val name: String,
    val platform: String,
    val publicKey: ByteArray,
    val fingerprint: String,
    val host: String,
    val port: Int,
    val lastSeen: Long,
)
