/*
 * Adapts a content Uri into a FileSource. Name, size and MIME type are resolved once at
 * construction, and each open() call asks the resolver for a new stream.
 */
package id.zaldaro.android

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.transfer.FileSource
import java.io.IOException
import java.io.InputStream

/** Bungkus Uri jadi [FileSource] agar bisa dikirim. */
class UriFileSource(private val resolver: ContentResolver, private val uri: Uri) : FileSource {

    override val meta: FileMeta

    /**
     * The name starts as the Uri's last path segment, or "file" if there is none; a non-null
     * display name from the query replaces it.
     */
    init {
        var name = uri.lastPathSegment ?: "file"
        var size = -1L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { name = it }
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        // A missing or null size column falls back to the asset descriptor length, which can
        // itself be negative when the length is unknown.
        if (size < 0) {
            resolver.openAssetFileDescriptor(uri, "r")?.use { size = it.length }
        }
        // Construction fails here rather than producing meta with a negative size.
        if (size < 0) throw IOException("Ukuran $name tidak diketahui")
        meta = FileMeta(name = name, size = size, mimeType = resolver.getType(uri))
    }

    override fun open(): InputStream =
        resolver.openInputStream(uri) ?: throw IOException("Tidak bisa membuka ${meta.name}")
}
