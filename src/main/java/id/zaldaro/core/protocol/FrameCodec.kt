package id.zaldaro.core.protocol

import kotlinx.serialization.json.Json

/** Encode/decode frame transfer ke dan dari byte stream. Murni, tanpa dependency Android. */
object FrameCodec {
    private const val TYPE_CONTROL: Byte = 0x01
    private const val TYPE_DATA: Byte = 0x02

    val json = Json {
        ignoreUnknownKeys = true   // forward-compatible terhadap field baru
        // This JSON key selects the Control subclass.
        classDiscriminator = "type"
    }

    /** Bungkus [control] ke dalam frame kontrol. */
    fun encode(control: Control): ByteArray {
        val body = json.encodeToString(Control.serializer(), control).toByteArray(Charsets.UTF_8)
        return byteArrayOf(TYPE_CONTROL) + body
    }

    /** Bungkus [length] byte pertama dari [buffer] ke dalam frame data. */
    fun encodeData(buffer: ByteArray, length: Int): ByteArray {
        // Length must lie in 0..buffer.size or arraycopy throws; length 5 gives 6 bytes.
        val out = ByteArray(length + 1)
        out[0] = TYPE_DATA
        System.arraycopy(buffer, 0, out, 1, length)
        return out
    }

    /** Decode satu frame. Lempar [ProtocolException] bila rusak/tak dikenal. */
    fun decode(bytes: ByteArray): Frame {
        // Checked first, because reading the type byte of an empty array would throw
        // IndexOutOfBounds.
        if (bytes.isEmpty()) throw ProtocolException("Pesan kosong")
        return when (bytes[0]) {
            TYPE_CONTROL -> Frame.ControlFrame(
                runCatching {
                    json.decodeFromString(
                        Control.serializer(),
                        bytes.decodeToString(1, bytes.size),
                    )
                }.getOrElse { throw ProtocolException("Pesan kontrol tidak valid", it) },
            )
            // This is a copy, not a view; a lone type byte decodes to empty data.
            TYPE_DATA -> Frame.Data(bytes.copyOfRange(1, bytes.size))
            else -> throw ProtocolException("Jenis pesan tidak dikenal: ${bytes[0]}")
        }
    }

    /** Handshake datang tanpa framing (lihat Hello). */
    fun encodeHello(hello: Hello): ByteArray =
        json.encodeToString(Hello.serializer(), hello).toByteArray(Charsets.UTF_8)

    /** Hello yang tak bisa dibaca diganti Hello bawaan, bukan dilempar. */
    fun decodeHello(bytes: ByteArray): Hello =
        runCatching { json.decodeFromString(Hello.serializer(), bytes.decodeToString()) }
            .getOrElse { Hello("Perangkat tanpa nama", "unknown", 0) }
}
