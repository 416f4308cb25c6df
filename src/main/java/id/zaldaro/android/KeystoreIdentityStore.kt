package id.zaldaro.android

import android.content.Context
import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.crypto.KeyPair
import java.io.File

/**
 * Identitas perangkat yang bertahan antar-restart: pasangan kunci X25519 disimpan di
 * penyimpanan privat aplikasi (kunci privat lalu kunci publik, 32 byte masing-masing).
 */
class KeystoreIdentityStore(context: Context) {
    private val file = File(context.filesDir, "identity.key")

    /** Muat identitas yang tersimpan, atau buat dan simpan yang baru. */
    fun loadOrCreate(): DeviceIdentity {
        val saved = file.takeIf { it.exists() }?.readBytes()
        if (saved != null && saved.size == 64) {
            return DeviceIdentity(KeyPair(publicKey = saved.copyOfRange(32, 64), privateKey = saved.copyOf(32)))
        }
        val identity = DeviceIdentity.generate()
        file.writeBytes(identity.keyPair.privateKey + identity.keyPair.publicKey)
        return identity
    }
}
