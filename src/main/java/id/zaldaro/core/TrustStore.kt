package id.zaldaro.core

import java.io.IOException

/**
 * Storage for trusted devices.
 */
interface TrustStore {
    /** Trusted devices from storage. */
    fun load(): List<TrustedDevice>

    /** Saves the whole list. */
    @Throws(IOException::class)
    fun save(devices: List<TrustedDevice>)
}
