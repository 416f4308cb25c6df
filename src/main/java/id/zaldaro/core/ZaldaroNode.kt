package id.zaldaro.core

const val MAX_DEVICE_NAME = 40

/** Bersihkan nama perangkat dari karakter kontrol, rapikan, batasi panjang. */
fun cleanDeviceName(name: String): String {
    // Characters below a space (tabs, newlines) are dropped before trimming; then the result is
    // capped at 40.
    val clean = name.filter { it >= ' ' }.trim().take(MAX_DEVICE_NAME)
    // Input that is empty after cleaning gets the default name.
    return clean.ifEmpty { "Perangkat" }
}

/** Jeda antar percobaan ulang otomatis pengiriman. */
val RETRY_DELAYS_MS = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000)
