package id.zaldaro.core.relay

import id.zaldaro.core.crypto.KeyPair
import id.zaldaro.core.crypto.sha256
import id.zaldaro.core.protocol.FrameCodec
import java.io.IOException
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Klien untuk server relay Zaldaro: mendaftar ke sebuah ruang (room) sebagai host
 * atau guest, lalu menunggu sampai berpasangan.
 *
 * ID ruang diturunkan dari kunci publik (lihat [roomFor]).
 */
class RelayClient(
    /** Alamat HTTP/HTTPS server relay, contoh https://relay.example */
    val baseUrl: String,
    private val http: OkHttpClient = defaultClient,
) {
    private val wsUrl = baseUrl.trimEnd('/')
        .replaceFirst(Regex("^https://"), "wss://")
        .replaceFirst(Regex("^http://"), "ws://")

    /**
     * Mendaftarkan diri sebagai host dan menunggu guest terhubung.
     * [room] harus sama dengan [roomFor] dari kunci publik [key].
     */
    fun host(
        room: String,
        key: KeyPair,
        onOpen: (RelayConnection) -> Unit = {},
        onWaiting: () -> Unit = {},
    ): RelayConnection {
        require(roomFor(key.publicKey) == room) { "Ruang tidak cocok dengan kunci" }
        val conn = open(room, "host", key)
        onOpen(conn)
        conn.awaitReady(conn.waiting)
        onWaiting()
        conn.awaitReady(conn.paired)
        return conn
    }

    /** Menanyakan ke server relay kunci 32 byte milik [code]. */
    fun lookupCode(code: String): ByteArray {
        val url = baseUrl.trimEnd('/') + "/api/code/" + code
        val req = Request.Builder().url(url).build()
        val resp = try {
            http.newCall(req).execute()
        } catch (e: IOException) {
            throw RelayException("Tidak bisa terhubung ke server relay", e)
        }
        return resp.use {
            when (it.code) {
                200 -> {
                    val text = it.body?.string()
                    val key = runCatching {
                        Base64.getUrlDecoder().decode(
                            FrameCodec.json.parseToJsonElement(text.orEmpty())
                                .jsonObject.getValue("key").jsonPrimitive.content
                        )
                    }.getOrNull()
                    key?.takeIf { k -> k.size == 32 }
                        ?: throw RelayException("Jawaban server relay tidak valid")
                }
                404 -> throw RelayException("Kode tidak ditemukan atau sudah kedaluwarsa. Minta kode baru ke penerima.")
                429 -> throw RelayException("Terlalu banyak percobaan. Tunggu beberapa menit.")
                else -> throw RelayException("Server relay menolak (HTTP ${it.code})")
            }
        }
    }

    /** Gabung sebagai guest ke ruang [room] dan menunggu berpasangan. */
    fun guest(room: String): RelayConnection {
        val conn = open(room, "guest")
        conn.awaitReady(conn.paired)
        return conn
    }

    private fun open(room: String, role: String, keys: KeyPair? = null): RelayConnection {
        val auth = if (keys != null) "&auth=1" else ""
        val request = Request.Builder().url("$wsUrl?room=$room&role=$role$auth").build()
        val readyRef = CompletableFuture<RelayConnection>()
        val socket = http.newWebSocket(request, RelayWebSocketListener(readyRef))
        val conn = RelayConnection(socket, keys)
        readyRef.complete(conn)
        return conn
    }

    private fun RelayConnection.awaitReady(
        future: CompletableFuture<Unit>,
    ) {
        try {
            future.get()
        } catch (e: ExecutionException) {
            close()
            // Pertahankan IOException asli; penyebab lain dibungkus jadi RelayException.
            throw e.cause as? IOException
                ?: RelayException("Relay gagal", e.cause)
        } catch (e: InterruptedException) {
            close()
            throw e
        }
    }

    companion object {
        /**
         * Klien bawaan. Ping tiap 25 dtk menjaga koneksi tetap hidup; timeout baca 0
         * (tanpa batas) sebab transfer bisa berlangsung lama.
         */
        val defaultClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .pingInterval(25, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build()
        }

        /**
         * Menurunkan ID ruang dari kunci publik: `base64url(sha256("zaldaro-room" || pub)[:16])`.
         */
        fun roomFor(publicKey: ByteArray): String {
            val digest = sha256("zaldaro-room".toByteArray(Charsets.UTF_8), publicKey)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest.copyOf(16))
        }
    }
}
