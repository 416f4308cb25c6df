package id.zaldaro.core

import id.zaldaro.core.relay.RelayConnection
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

/**
 * Pipa byte dari socket LAN langsung atau dari koneksi relay.
 *
 * setReadTimeout meneruskan batas waktu baca ke socket (soTimeout) atau ke
 * koneksi relay. viaRelay menandai link yang lewat relay.
 */
class Link(
    val input: InputStream,
    val output: OutputStream,
    val closeable: Closeable,
    val setReadTimeout: (Long) -> Unit = {},
    val viaRelay: Boolean = false,
    val viaNearby: Boolean = false,
) {
    companion object {
        /**
         * The socket takes its timeout in Int milliseconds, so the Long is narrowed, and 0 means
         * no socket timeout.
         */
        fun of(socket: Socket): Link = Link(
            input = socket.getInputStream(),
            output = socket.getOutputStream(),
            closeable = socket,
            setReadTimeout = { ms -> socket.soTimeout = ms.toInt() },
        )

        /**
         * Only relay links set viaRelay, and neither factory sets viaNearby.
         */
        fun of(conn: RelayConnection): Link = Link(
            input = conn.input,
            output = conn.output,
            closeable = conn,
            setReadTimeout = { ms -> conn.readTimeoutMs = ms },
            viaRelay = true,
        )
    }
}
