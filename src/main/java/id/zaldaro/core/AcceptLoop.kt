/*
 * Accepts TCP connections until the scope is cancelled or the server socket closes, and hands each
 * one to handleIncoming on its own IO coroutine.
 */
package id.zaldaro.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.ServerSocket

/** Loop listener TCP: tiap koneksi masuk ditangani di [Dispatchers.IO]. */
internal suspend fun ZaldaroNode.acceptLoop(serverSocket: ServerSocket) = coroutineScope {
    while (isActive && !serverSocket.isClosed) {
        val socket = try {
            serverSocket.accept()
        } catch (e: IOException) {
            // An IOException from accept ends the loop, for example when stop() closes the server
            // socket.
            break // socket ditutup
        }
        // Launching per socket keeps accept free for the next caller.
        launch(Dispatchers.IO) { handleIncoming(Link.of(socket)) }
    }
}
