package id.zaldaro.core

import id.zaldaro.core.crypto.fingerprintOf
import java.util.Base64
import kotlinx.serialization.Serializable

/**
 * Persisted trusted device.
 */
@Serializable
data class TrustedDevice(
    val fingerprint: String,
    /** Public key, base64-encoded. */
    val publicKey: String,
    val name: String,
    val addedAt: Long,
) {
    /** Decoded public key bytes. */
    val publicKeyBytes: ByteArray get() = Base64.getDecoder().decode(publicKey)

    /**
     * The fingerprint and the base64 text come from the same key bytes, so they always match.
     * Because addedAt is the current time, two calls for one key give unequal objects.
     */
    companion object {
        /** Builds a [TrustedDevice] from raw public key bytes. */
        fun of(publicKey: ByteArray, name: String): TrustedDevice =
            TrustedDevice(
                fingerprint = fingerprintOf(publicKey),
                publicKey = Base64.getEncoder().encodeToString(publicKey),
                name = cleanDeviceName(name),
                addedAt = System.currentTimeMillis(),
            )
    }
}
