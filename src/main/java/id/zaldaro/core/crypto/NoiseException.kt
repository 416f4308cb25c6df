package id.zaldaro.core.crypto

/**
 * Kegagalan handshake atau dekripsi. Sengaja bukan IOException: error seperti ini tidak
 * di-retry.
 */
class NoiseException(message: String, cause: Throwable? = null) : Exception(message, cause)
