package id.zaldaro.core.protocol

import kotlinx.serialization.Serializable

/** Metadata untuk satu berkas yang akan ditransfer. */
@Serializable
data class FileMeta(
    val name: String,
    val size: Long,
    val mimeType: String? = null,
)
