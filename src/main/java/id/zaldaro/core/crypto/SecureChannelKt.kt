@file:JvmName("SecureChannelKt")

package id.zaldaro.core.crypto

/** Prologue handshake untuk protokol zaldaro/1. */
internal val PROLOGUE: ByteArray = "zaldaro/1".toByteArray()

/** Ukuran plaintext maksimum per frame — menjaga panjang frame muat dalam batas 65535. */
const val MAX_CHANNEL_PAYLOAD = 65535 - TAG_LEN
