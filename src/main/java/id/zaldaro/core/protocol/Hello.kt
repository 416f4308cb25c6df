package id.zaldaro.core.protocol

import kotlinx.serialization.Serializable

/** Handshake pertama. Dikirim mentah (bukan frame ber-tipe). */
@Serializable
data class Hello(
    val name: String,
    val platform: String,
    val version: Int = PROTOCOL_VERSION,
)
