package id.zaldaro.core

/** Status koneksi relay. */
enum class RelayStatus { Off, Connecting, Online, Error }
