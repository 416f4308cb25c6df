/*
 * Drives one outgoing transfer across reconnects. Each pass opens a fresh link, registers it in
 * sockets under the transfer id, runs the secure handshake, copies the peer's name, verification
 * code and key into the transfer entry, and then streams the files. The loop ends through finish
 * on a returned outcome or through fail. The shared cancelled set is checked before each retry.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.SecureChannel
import id.zaldaro.core.protocol.FrameCodec
import id.zaldaro.core.transfer.FileSource
import id.zaldaro.core.transfer.sendFiles
import kotlinx.coroutines.delay
import java.io.IOException
import java.util.UUID

/**
 * Kirim [items] ke [target] lewat link yang dibangun `connect` per percobaan.
 * Kegagalan I/O setelah ada progres kiriman diulangi otomatis dengan jeda
 * [RETRY_DELAYS_MS]; sesi yang dibatalkan, koneksi tanpa progres, atau
 * percobaan yang habis dilaporkan gagal.
 */
internal suspend fun ZaldaroNode.sendVia(
    target: SendTarget, connect: () -> Link, transferId: String, items: List<FileSource>,
) {
    // Created once, outside the loop, so every reconnect attempt sends the same session id.
    val sessionId = UUID.randomUUID().toString()
    // Kunci penerima ditambatkan begitu terlihat: percobaan berikutnya tak boleh
    // bicara dengan pihak lain.
    var expectedKey = target.expectedKey
    // Set from the progress callback, so a failure before any callback is reported at once instead
    // of retried.
    var progressedAnyway = false // sudah ada progres kiriman?
    // Counts retries used and indexes RETRY_DELAYS_MS; its five delays allow at most five
    // reconnects after the first attempt.
    var attempt = 0
    try {
        while (true) {
            try {
                val link = connect()
                // Registered before the handshake so cancel() can close the link at any stage;
                // each attempt overwrites the entry.
                sockets[transferId] = link.closeable
                link.closeable.use {
                    val channel = SecureChannel.initiate(
                        link.input, link.output, identity, hello, expectedKey,
                    )
                    if (expectedKey == null) expectedKey = channel.remoteStatic
                    val remoteHello = FrameCodec.decodeHello(channel.remoteHello)
                    modify(transferId) {
                        it.copy(
                            peerName = remoteHello.name,
                            verificationCode = channel.verificationCode,
                            peerPublicKey = channel.remoteStatic,
                            viaRelay = link.viaRelay,
                            viaNearby = link.viaNearby,
                            message = null,
                            status = TransferStatus.WaitingForAccept,
                        )
                    }
                    val updater = progressUpdater(transferId)
                    val result = sendFiles(
                        channel,
                        items,
                        { done, total ->
                            progressedAnyway = true
                            // progressedAnyway is set on every callback, even those that
                            // progressUpdater throttles away.
                            updater.onProgress(done, total)
                        },
                        sessionId,
                    )
                    // A Failed outcome from sendFiles goes to finish and is not retried.
                    finish(transferId, result)
                }
                // Returning inside the try still runs the finally, which removes the socket entry.
                return
            } catch (failure: IOException) {
                // Sesi dibatalkan pengguna, belum ada progres kiriman, atau
                // percobaan habis → laporkan gagal.
                if (cancelled.contains(transferId) ||
                    !progressedAnyway || attempt >= RETRY_DELAYS_MS.size
                ) {
                    fail(transferId, failure)
                    return
                }
                // Post-increment: the first retry waits RETRY_DELAYS_MS[0] = 1000 ms and shows 1/5
                // in the message.
                val delayMs = RETRY_DELAYS_MS[attempt++]
                modify(transferId) {
                    it.copy(
                        status = TransferStatus.Connecting,
                        message =
                            "Koneksi terputus, menyambung ulang (${attempt}/${RETRY_DELAYS_MS.size})…",
                    )
                }
                delay(delayMs)
                // Checked again after the wait, because a cancel() during the delay only closed a
                // link that was already dead.
                if (cancelled.contains(transferId)) {
                    fail(transferId, failure)
                    return
                }
                sockets.remove(transferId)
            } catch (failure: Exception) {
                // Any other exception is final, whatever progress was made.
                fail(transferId, failure)
                return
            }
        }
    } finally {
        sockets.remove(transferId)
    }
}
