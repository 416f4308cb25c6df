package id.zaldaro.core

import id.zaldaro.core.crypto.fingerprintOf
import id.zaldaro.core.protocol.FrameCodec
import kotlinx.serialization.builtins.ListSerializer
import java.io.File
import java.io.IOException

/**
 * [TrustStore] kecil berformat JSON di atas satu berkas. Sebuah entri lolos
 * verifikasi ulang sidik jari sebelum dimuat, jadi entri yang dirusak atau
 * diedit dibuang. Penulisan lewat tulis-lalu-rename: tak ada pembaca melihat
 * berkas setengah jadi.
 */
class FileTrustStore(private val file: File) : TrustStore {

    private val serializer = ListSerializer(TrustedDevice.serializer())

    /**
     * This never throws. A missing file or bad JSON gives an empty list, and an entry whose
     * fingerprinting throws is dropped.
     */
    override fun load(): List<TrustedDevice> = try {
        if (!file.exists()) emptyList()
        else FrameCodec.json.decodeFromString(serializer, file.readText())
            .filter { device ->
                runCatching { fingerprintOf(device.publicKeyBytes) == device.fingerprint }
                    .getOrDefault(false)
            }
    } catch (e: Throwable) {
        emptyList() // berkas rusak → anggap tak ada perangkat dipercaya
    }

    @Throws(IOException::class)
    override fun save(devices: List<TrustedDevice>) {
        file.parentFile?.mkdirs()
        // The temp file is kept beside the target so the rename stays within one directory.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(FrameCodec.json.encodeToString(serializer, devices))
        // When renameTo fails, such as where the target already exists, the old file is deleted
        // and the rename retried; a second failure throws.
        if (!tmp.renameTo(file)) {
            file.delete() // ganti yang lama bila perlu
            if (!tmp.renameTo(file)) throw IOException("Gagal menyimpan ${file.name}")
        }
    }
}
