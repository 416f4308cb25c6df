package id.zaldaro.core.protocol

import kotlinx.serialization.Serializable

/** Posisi file yang diterima, dipakai untuk melanjutkan setelah jalur putus. */
@Serializable
data class ResumePoint(
    /** Indeks file pertama yang belum lengkap. */
    val index: Int,
    /** Offset byte di dalam file tersebut; 0 berarti mulai dari awal file ini. */
    val offset: Long,
)
