package id.zaldaro.core

import id.zaldaro.core.discovery.PairingInfo
import id.zaldaro.core.discovery.Peer
import id.zaldaro.core.relay.RelayClient

/**
 * Tujuan kirim: host LAN langsung dan/atau relay beserta room-nya, dengan
 * kunci publik yang diharapkan bila diketahui.
 */
data class SendTarget(
    val name: String,
    val hosts: List<String>,
    val port: Int,
    val expectedKey: ByteArray? = null,
    val relayUrl: String? = null,
    val room: String? = null,
    val keyVerified: Boolean = expectedKey != null,
) {
    /**
     * fromCode forces keyVerified to false even though expectedKey is set, overriding the default.
     */
    companion object {
        /**
         * Discovered peers carry no key, so expectedKey is null and keyVerified is false.
         */
        fun from(peer: Peer): SendTarget =
            SendTarget(peer.name, listOf(peer.host), peer.port)

        /**
         * keyVerified becomes true whenever the pairing info includes a public key.
         */
        fun from(info: PairingInfo): SendTarget =
            SendTarget(info.name, info.addresses, info.port, info.publicKey, info.relayUrl, info.room)

        /**
         * Tujuan dari kode pendek: tanpa alamat langsung, hanya relay; room
         * diturunkan dari kunci publik dan kuncinya belum terverifikasi.
         */
        fun fromCode(relayUrl: String, publicKey: ByteArray): SendTarget =
            SendTarget(
                name = "Perangkat tujuan",
                hosts = emptyList(),
                port = 0,
                expectedKey = publicKey,
                relayUrl = relayUrl,
                room = RelayClient.roomFor(publicKey),
                keyVerified = false,
            )
    }
}
