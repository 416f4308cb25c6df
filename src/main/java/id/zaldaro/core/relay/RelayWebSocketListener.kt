/*
 * Forwards OkHttp WebSocket callbacks to the RelayConnection held in the future. Each callback
 * blocks on ready.get() until open() completes the future with the new connection, so early
 * messages wait instead of being dropped.
 */
package id.zaldaro.core.relay

import java.util.concurrent.CompletableFuture
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/** [WebSocketListener] yang menghubungkan callback OkHttp ke [RelayConnection]. */
internal class RelayWebSocketListener(
    private val ready: CompletableFuture<RelayConnection>,
) : WebSocketListener() {

    override fun onMessage(webSocket: WebSocket, text: String) {
        ready.get().onText(text)
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        ready.get().onBinary(bytes)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answers the server's closing handshake with normal closure code 1000, then fails the
        // connection.
        webSocket.close(1000, null)
        ready.get().fail(RelayException("Koneksi relay ditutup"))
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        ready.get().fail(RelayException("Koneksi relay ditutup"))
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Keeps the OkHttp throwable as the cause.
        ready.get().fail(RelayException("Tidak bisa terhubung ke server relay", t))
    }
}
