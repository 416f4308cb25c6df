package id.zaldaro.core.crypto

import java.security.KeyPairGenerator
import java.security.interfaces.XECPrivateKey
import java.security.interfaces.XECPublicKey

/**
 * Pasangan kunci X25519 dalam bentuk mentah (masing-masing 32 byte), sehingga bisa disimpan
 * dan dibangun ulang dari byte-nya.
 */
class KeyPair(val publicKey: ByteArray, val privateKey: ByteArray) {
    init {
        require(publicKey.size == KEY_LEN && privateKey.size == KEY_LEN) { "Kunci X25519 harus $KEY_LEN byte" }
    }

    companion object {
        /** Membuat pasangan kunci acak baru. */
        fun generate(): KeyPair {
            val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
            val private = (pair.private as XECPrivateKey).scalar.orElseThrow { IllegalStateException("Scalar X25519 tidak tersedia") }
            return KeyPair(encodeU((pair.public as XECPublicKey).u), private)
        }
    }
}

/** Identitas tetap perangkat ini: kunci statis dan fingerprint-nya. */
class DeviceIdentity(val keyPair: KeyPair) {
    val publicKey: ByteArray get() = keyPair.publicKey

    val fingerprint: String = fingerprintOf(keyPair.publicKey)

    companion object {
        fun generate(): DeviceIdentity = DeviceIdentity(KeyPair.generate())
    }
}
