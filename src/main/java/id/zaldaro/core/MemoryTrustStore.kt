package id.zaldaro.core

/** TrustStore di memori, tanpa penyimpanan persisten. */
class MemoryTrustStore(private var devices: List<TrustedDevice> = emptyList()) : TrustStore {
    override fun load(): List<TrustedDevice> = devices
    /**
     * Replaces the whole list, and nothing outlives this instance.
     */
    override fun save(devices: List<TrustedDevice>) { this.devices = devices }
}
