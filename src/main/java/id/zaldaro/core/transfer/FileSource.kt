/*
 * Pairs an outgoing file's metadata with a way to open its bytes for reading.
 */
package id.zaldaro.core.transfer

import id.zaldaro.core.protocol.FileMeta

import java.io.IOException
import java.io.InputStream

/** Sumber sebuah file untuk dikirim. */
interface FileSource {
    val meta: FileMeta

    @Throws(IOException::class)
    fun open(): InputStream
}
