package id.zaldaro.core.crypto

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Panjang tag Poly1305 dalam byte. */
internal const val TAG_LEN = 16

/**
 * CipherState Noise dengan ChaChaPoly. Tanpa kunci, data diteruskan apa adanya (dipakai
 * [SymmetricState.encryptAndHash] sebelum ada kunci).
 */
class CipherState {
    private var key: SecretKeySpec? = null
    private var nonce = 0L

    fun initializeKey(key: ByteArray) {
        require(key.size == KEY_LEN) { "Kunci cipher harus $KEY_LEN byte" }
        this.key = SecretKeySpec(key, "ChaCha20")
        nonce = 0
    }

    @Throws(NoiseException::class)
    fun encryptWithAd(ad: ByteArray, plaintext: ByteArray): ByteArray {
        val k = key ?: return plaintext
        val out = try {
            cipher(Cipher.ENCRYPT_MODE, k, ad).doFinal(plaintext)
        } catch (e: GeneralSecurityException) {
            throw NoiseException("Enkripsi gagal", e)
        }
        nonce++
        return out
    }

    @Throws(NoiseException::class)
    fun decryptWithAd(ad: ByteArray, ciphertext: ByteArray): ByteArray {
        val k = key ?: return ciphertext
        if (ciphertext.size < TAG_LEN) throw NoiseException("Ciphertext terlalu pendek")
        val out = try {
            cipher(Cipher.DECRYPT_MODE, k, ad).doFinal(ciphertext)
        } catch (e: GeneralSecurityException) {
            throw NoiseException("Dekripsi gagal, data rusak atau dipalsukan", e)
        }
        // Per the Noise spec, a failed decrypt leaves the nonce unchanged.
        nonce++
        return out
    }

    // A new Cipher per message: the JDK refuses to reuse a key and nonce on one instance.
    private fun cipher(mode: Int, k: SecretKeySpec, ad: ByteArray): Cipher {
        // 2^64 - 1 is reserved by Noise, so a channel never reaches it.
        if (nonce == -1L) throw NoiseException("Nonce habis")
        val c = Cipher.getInstance("ChaCha20-Poly1305")
        c.init(mode, k, IvParameterSpec(nonceBytes(nonce)))
        c.updateAAD(ad)
        return c
    }

    /** Nonce ChaChaPoly Noise: 4 byte nol lalu counter 64-bit little-endian. */
    private fun nonceBytes(n: Long): ByteArray {
        val out = ByteArray(12)
        for (i in 0 until 8) out[4 + i] = (n ushr (8 * i)).toByte()
        return out
    }
}
