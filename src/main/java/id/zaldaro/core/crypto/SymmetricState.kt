package id.zaldaro.core.crypto

import kotlin.text.Charsets

/**
 * Level simetris Noise. Mengelola [hash] (transcript handshake),
 * [chainingKey] (kunci rantai untuk pembaruan KDF), dan [cipher] (CipherState sementara
 * yang dipakai saat masih dalam proses handshake, bukan untuk transport).
 */
internal class SymmetricState(protocolName: String) {
    val cipher = CipherState()
    var hash: ByteArray
    var chainingKey: ByteArray

    init {
        // Jika nama protokol <= 32 byte, pakai langsung (di-padding nol),
        // selain itu hash SHA-256-nya.
        val nameBytes = protocolName.toByteArray(Charsets.US_ASCII)
        // A name shorter than 32 bytes is zero-padded. For example, 10 bytes gets 22 zeros.
        hash = if (nameBytes.size <= 32) nameBytes.copyOf(32) else sha256(nameBytes)
        chainingKey = hash.copyOf()
    }

    fun mixKey(ikm: ByteArray) {
        val (newCK, tempK) = hkdf2(chainingKey, ikm)
        chainingKey = newCK
        cipher.initializeKey(tempK)
    }

    fun mixHash(data: ByteArray) {
        hash = sha256(hash, data)
    }

    fun encryptAndHash(plaintext: ByteArray): ByteArray {
        // The current transcript is the associated data, and the hash is updated with the
        // ciphertext afterwards. Both sides then hash identical bytes.
        val ct = cipher.encryptWithAd(hash, plaintext)
        mixHash(ct)
        return ct
    }

    fun decryptAndHash(ciphertext: ByteArray): ByteArray {
        val pt = cipher.decryptWithAd(hash, ciphertext)
        // The ciphertext is hashed, not the plaintext, to match encryptAndHash on the sender.
        mixHash(ciphertext)
        return pt
    }

    fun split(): Pair<CipherState, CipherState> {
        // Both transport ciphers are new objects, separate from the handshake cipher.
        val (temp1, temp2) = hkdf2(chainingKey, ByteArray(0))
        val firstCipher = CipherState().also { it.initializeKey(temp1) }
        val secondCipher = CipherState().also { it.initializeKey(temp2) }
        return firstCipher to secondCipher
    }
}
