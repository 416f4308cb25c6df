package id.zaldaro.core.discovery

import kotlinx.serialization.Serializable

/**
 * Payload a device announces for discovery.
 */
@Serializable
data class Announcement(
    val v: Int = 1,
    val name: String,
    val platform: String,
    val key: String,
    val port: Int,
)
