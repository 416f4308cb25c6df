package id.zaldaro.core.protocol

/** Kesalahan protokol (frame rusak, JSON tak valid, jenis tak dikenal). */
class ProtocolException(message: String, cause: Throwable? = null) : Exception(message, cause)
