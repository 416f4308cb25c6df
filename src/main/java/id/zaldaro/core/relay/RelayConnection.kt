package id.zaldaro.core.relay

import id.zaldaro.core.ShortCode
import id.zaldaro.core.crypto.KeyPair
import id.zaldaro.core.crypto.dh
import id.zaldaro.core.protocol.FrameCodec

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import okhttp3.WebSocket

import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * A bidirectional byte stream over a relayed WebSocket, exposed as [InputStream]/[OutputStream].
 *
 * Received binary frames are put on a blocking queue by the WebSocket callbacks; the input
 * stream's fill loop takes them off. [EOF] in the queue marks the end of the stream, and a
 * read that waits longer than [readTimeoutMs] fails with a timeout.
 */
class RelayConnection(
    private val webSocket: WebSocket,
    private val hostKey: KeyPair? = null,
) : Closeable {
    private val incoming = LinkedBlockingQueue<ByteArray>()

    internal val paired = CompletableFuture<Unit>()

    @Volatile
    var readTimeoutMs: Long = 180_000

    @Volatile
    private var pendingCode: CompletableFuture<ShortCode>? = null

    /** Queues a received binary frame for [input]. */
    internal fun onBinary(bytes: ByteString) {
        incoming.put(bytes.toByteArray())
    }

    @Volatile
    private var closedError: IOException? = null

    internal fun fail(e: IOException) {
        // The first failure is kept, so later calls from close() or callbacks cannot replace the
        // reason that flush() reports.
        if (closedError == null) closedError = e
        pendingCode?.completeExceptionally(e)
        waiting.completeExceptionally(e)
        paired.completeExceptionally(e)
        // Wakes a reader blocked in poll() so it returns -1 instead of waiting for the full read
        // timeout.
        incoming.put(EOF)
    }

    /** Handles a relay control message; malformed or unknown ones are ignored. */
    internal fun onText(text: String) {
        val msg = runCatching { FrameCodec.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        when (msg["type"]?.jsonPrimitive?.content) {
            "paired" -> paired.complete(Unit)
            "waiting" -> waiting.complete(Unit)
            "code" -> {
                val code = msg["code"]?.jsonPrimitive?.contentOrNull
                // Seconds, defaulting to 600; for example, expiresIn 300 gives an expiry 300000 ms
                // from now.
                val expiresIn = msg["expiresIn"]?.jsonPrimitive?.longOrNull ?: 600
                pendingCode?.let {
                    if (code == null) {
                        it.completeExceptionally(RelayException("Server tidak bisa membuat kode saat ini"))
                    } else {
                        it.complete(ShortCode(code, System.currentTimeMillis() + expiresIn * 1000))
                    }
                }
            }
            "challenge" -> {
                // Without a host key, challenges are left unanswered.
                val key = hostKey ?: return
                // Also catches missing "key" or "nonce" fields, which make getValue throw, as well
                // as bad Base64.
                runCatching {
                    answerChallenge(
                        key = key,
                        serverKey = msg.getValue("key").jsonPrimitive.content,
                        nonce = msg.getValue("nonce").jsonPrimitive.content,
                    )
                }.onSuccess {
                    webSocket.send(it)
                }.onFailure {
                    // A challenge we cannot answer fails the connection instead of never pairing.
                    fail(RelayException("Tantangan server relay tidak valid", it))
                }
            }
            "error" -> {
                val reason = errorText(msg["code"]?.jsonPrimitive?.content)
                fail(RelayException(reason))
            }
        }
    }

    /** Ask the server for a fresh short code. Blocks up to 10 s for the round-trip. */
    fun requestCode(): ShortCode {
        val future = CompletableFuture<ShortCode>()
        // Set before sending so that a fast reply already finds the future; cleared in finally so
        // later unrequested "code" messages are dropped.
        pendingCode = future
        if (!webSocket.send("{\"type\":\"code_request\"}")) {
            throw RelayException("Koneksi relay terputus")
        }
        try {
            return future.get(10, TimeUnit.SECONDS)
        } catch (e: java.util.concurrent.ExecutionException) {
            // Failures from fail() are already IOExceptions and keep their user-facing message;
            // any other cause is wrapped.
            throw (e.cause as? IOException ?: RelayException("Gagal membuat kode", e.cause))
        } catch (e: java.util.concurrent.TimeoutException) {
            // Either the relay never answered, or it runs an older protocol that
            // has no code support. Telling the user to update the server covers both.
            throw RelayException("Server relay tidak menjawab. Perbarui server atau coba lagi.")
        } finally {
            pendingCode = null
        }
    }

    override fun close() {
        webSocket.close(1000, null)
        // Going through fail() fails pending futures and puts EOF on the queue, so blocked readers
        // return.
        fail(RelayException("Koneksi ditutup"))
    }

    val input: InputStream = object : InputStream() {
        private var current = ByteArray(0)
        private var pos = 0

        private fun fill(): Boolean {
            // Loops rather than taking one frame, so an empty frame is skipped instead of
            // producing a zero-byte read.
            while (pos >= current.size) {
                // readTimeoutMs is read on every wait, so a change applies to the next poll.
                val next = incoming.poll(readTimeoutMs, TimeUnit.MILLISECONDS)
                    ?: throw SocketTimeoutException("Tidak ada data dari perangkat lain")
                if (next === EOF) {
                    incoming.put(EOF) // keep subsequent reads signalling EOF
                    return false
                }
                current = next
                pos = 0
            }
            return true
        }

        // Masking keeps byte 0xFF as 255 so it is not mistaken for the -1 end-of-stream value.
        override fun read(): Int = if (fill()) current[pos++].toInt() and 0xff else -1

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (!fill()) return -1
            // A read returns at most what is left of the current frame, so callers must expect
            // short reads.
            val n = minOf(len, current.size - pos)
            System.arraycopy(current, pos, b, off, n)
            pos += n
            return n
        }
    }

    val output: OutputStream = object : OutputStream() {
        private val buffer = ByteArrayOutputStream()

        override fun write(b: Int) {
            buffer.write(b)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            buffer.write(b, off, len)
            // Only array writes trigger this; single-byte writes stay buffered until flush().
            if (buffer.size() >= FLUSH_BYTES) flush()
        }

        override fun flush() {
            if (buffer.size() == 0) return
            // Wait for OkHttp's send queue to drain below the cap, and surface a failed
            // connection as an error instead of waiting on a queue that won't shrink.
            while (webSocket.queueSize() > MAX_PENDING_SEND) {
                closedError?.let { throw it }
                Thread.sleep(10)
            }
            closedError?.let { throw it }
            if (!webSocket.send(buffer.toByteArray().toByteString())) {
                throw RelayException("Koneksi relay terputus")
            }
            // Reached only after a successful send; on failure the buffered bytes stay in the
            // buffer.
            buffer.reset()
        }

        override fun close() = flush()
    }

    companion object {
        /**
         * Compared by identity with ===, so only this instance ends the stream, and a received
         * frame that happens to be empty does not.
         */
        private val EOF = ByteArray(0)
        private const val FLUSH_BYTES = 64 * 1024

        // Most bytes allowed in OkHttp's send queue before flush waits.
        private const val MAX_PENDING_SEND = 4L * 1024 * 1024

        /**
         * Builds the challenge response that proves this install owns [key]: derive the DH
         * shared secret with the server's key and MAC the server's nonce with it under a
         * fixed context string.
         */
        internal fun answerChallenge(key: KeyPair, serverKey: String, nonce: String): String {
            val dec = Base64.getUrlDecoder()
            val shared = dh(key, dec.decode(serverKey))
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(shared, "HmacSHA256"))
            // The MAC input is this context string followed by the decoded nonce bytes.
            mac.update("zaldaro-relay-auth".toByteArray())
            val proof = mac.doFinal(dec.decode(nonce))
            // The key and proof are encoded as unpadded URL-safe Base64, matching the decoder used
            // for the server's values.
            val enc = Base64.getUrlEncoder().withoutPadding()
            return buildJsonObject {
                put("type", "auth")
                put("key", enc.encodeToString(key.publicKey))
                put("proof", enc.encodeToString(proof))
            }.toString()
        }

        /**
         * Turn the relay server's protocol strings into text a human can act on. Unknown or
         * missing codes get the generic message rather than leaking a code word.
         */
        fun errorText(code: String?): String = when (code) {
            "busy" -> "Server relay sedang penuh, coba lagi nanti."
            "room_claimed", "auth_failed" -> "Server relay menolak: ruang ini sudah dipakai perangkat lain dengan kunci berbeda."
            "no_host" -> "Perangkat tujuan sedang tidak online. Pastikan Zaldaro terbuka di sana."
            "auth_required" -> "Versi aplikasi terlalu lama untuk server ini. Perbarui Zaldaro."
            else -> "Permintaan ditolak server relay"
        }
    }

    /** Completes when the relay reports that it is waiting for the other device. */
    internal val waiting = CompletableFuture<Unit>()
}
