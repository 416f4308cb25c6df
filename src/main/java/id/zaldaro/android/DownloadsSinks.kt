package id.zaldaro.android

import android.content.ContentResolver
import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.protocol.sanitizeFileName
import id.zaldaro.core.transfer.FileSink
import id.zaldaro.core.transfer.FileSinkFactory
import java.io.IOException

/**
 * Menyimpan file masuk ke Download/Zaldaro lewat MediaStore. Selama ditulis, entri ditandai
 * IS_PENDING; commit() membukanya dan mengembalikan content Uri-nya.
 */
class DownloadsSinks(private val resolver: ContentResolver) : FileSinkFactory {
    override fun create(meta: FileMeta): FileSink {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, sanitizeFileName(meta.name))
            put(MediaStore.MediaColumns.MIME_TYPE, meta.mimeType ?: "application/octet-stream")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Zaldaro")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Tidak bisa menyimpan ${meta.name}")
        val out = resolver.openOutputStream(uri) ?: throw IOException("Tidak bisa menulis ${meta.name}")
        return object : FileSink {
            override val output = out

            override fun commit(): String {
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                return uri.toString()
            }

            override fun abort() {
                resolver.delete(uri, null, null)
            }
        }
    }
}
