/*
 * Supplies a separate FileSink for each incoming file, built from that file's metadata.
 */
package id.zaldaro.core.transfer

import id.zaldaro.core.protocol.FileMeta

import java.io.IOException

/**
 * Penyedia sink per file.
 */
interface FileSinkFactory {
    @Throws(IOException::class)
    fun create(meta: FileMeta): FileSink
}
