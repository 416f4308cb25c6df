/*
 * STAND-IN for the Zaldaro relay server, for tests and local runs — not the real server,
 * which can't be had. Protocol worked out from RelayClient, RelayConnection and
 * RelayWebSocketListener:
 *
 *  - WebSocket on any path: `?room=<ruang>&role=host|guest[&auth=1]`.
 *    host + auth → {"type":"challenge","key","nonce"}; reply {"type":"auth","key","proof"}
 *    with proof = HMAC-SHA256(X25519(server, client), "zaldaro-relay-auth" || nonce) and
 *    room == RelayClient.roomFor(key) → {"type":"waiting"}; otherwise an
 *    {"type":"error","code":"auth_failed"|"room_claimed"|"auth_required"} and close.
 *    guest → {"type":"error","code":"no_host"} or both sides get {"type":"paired"}; binary
 *    frames are relayed both ways, and a close on one side closes the other.
 *  - A waiting host's {"type":"code_request"} → {"type":"code","code","expiresIn"}.
 *  - GET …/api/code/{code} → 200 {"key"} once, then 404; 429 after too many misses.
 *
 * Jalankan: mvn -q test-compile exec:java -Dexec.mainClass=stubs.relay.RelayStandInKt -Dexec.args="127.0.0.1 8787"
 */
package stubs.relay

import id.zaldaro.core.ShortCode
import id.zaldaro.core.crypto.KeyPair
import id.zaldaro.core.crypto.dh
import id.zaldaro.core.relay.RelayClient
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

/**
 * Relay kecil di atas MockWebServer. [codeTtlSeconds]: umur kode pendek;
 * [maxMisses] lookup gagal per klien dalam [missWindowMs] sebelum dijawab 429.
 * Klien dikenali dari header X-Forwarded-For; tanpa itu (loopback) semua pemanggil satu klien.
 */
class RelayStandIn(
    private val codeTtlSeconds: Long = 600,
    private val maxMisses: Int = 10,
    private val missWindowMs: Long = 60_000,
) : AutoCloseable {
    private val server = MockWebServer()
    private val serverKey = KeyPair.generate()
    private val random = SecureRandom()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** Host yang sedang menunggu, per ruang. */
    private val waiting = ConcurrentHashMap<String, Peer>()

    private class Issued(val key: ByteArray, val expiresAt: Long)
    private val codes = ConcurrentHashMap<String, Issued>()
    private val misses = HashMap<String, ArrayDeque<Long>>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
                    return MockResponse().withWebSocketUpgrade(
                        Peer(url.queryParameter("room").orEmpty(), url.queryParameter("role"), url.queryParameter("auth") != null),
                    )
                }
                val code = url.encodedPath.substringAfter("/api/code/", "")
                if (request.method != "GET" || code.isEmpty()) return MockResponse().setResponseCode(404)
                return lookup(code, request.getHeader("X-Forwarded-For") ?: "local")
            }
        }
    }

    /** Mulai mendengar; mengembalikan basis URL, mis. http://127.0.0.1:8787 */
    fun start(host: String = "127.0.0.1", port: Int = 0): String {
        server.start(InetAddress.getByName(host), port)
        return server.url("/").newBuilder().host(host).build().toString().trimEnd('/')
    }

    override fun close() = server.shutdown()

    private fun lookup(code: String, client: String): MockResponse = synchronized(misses) {
        val now = System.currentTimeMillis()
        val recent = misses.getOrPut(client) { ArrayDeque() }.apply { removeAll { now - it > missWindowMs } }
        if (recent.size >= maxMisses) return MockResponse().setResponseCode(429)
        // remove(): kode sekali pakai, lookup kedua sudah 404.
        val issued = codes.remove(code)?.takeIf { it.expiresAt > now }
            ?: return MockResponse().setResponseCode(404).also { recent.add(now) }
        MockResponse().setHeader("Content-Type", "application/json")
            .setBody(buildJsonObject { put("key", b64.encodeToString(issued.key)) }.toString())
    }

    private fun newCode(key: ByteArray): String {
        codes.values.removeIf { it.expiresAt < System.currentTimeMillis() }
        while (true) {
            val code = String(CharArray(ShortCode.LENGTH) { ShortCode.ALPHABET[random.nextInt(ShortCode.ALPHABET.length)] })
            if (codes.putIfAbsent(code, Issued(key, System.currentTimeMillis() + codeTtlSeconds * 1000)) == null) return code
        }
    }

    /** Satu sambungan WebSocket: host atau guest di [room]. */
    private inner class Peer(val room: String, val role: String?, val auth: Boolean) : WebSocketListener() {
        @Volatile var socket: WebSocket? = null
        @Volatile var partner: WebSocket? = null
        @Volatile var hostKey: ByteArray? = null
        private val nonce = ByteArray(32).also { random.nextBytes(it) }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            when {
                role == "host" && !auth -> reject(webSocket, "auth_required")
                role == "host" -> webSocket.send(msg("challenge") {
                    put("key", b64.encodeToString(serverKey.publicKey)); put("nonce", b64.encodeToString(nonce))
                })
                role == "guest" -> {
                    val host = waiting.remove(room) ?: return reject(webSocket, "no_host")
                    val hostSocket = host.socket!!
                    // Pasangkan dulu, baru kabari: frame biner pertama sudah punya tujuan.
                    host.partner = webSocket
                    partner = hostSocket
                    hostSocket.send(msg("paired"))
                    webSocket.send(msg("paired"))
                }
                else -> reject(webSocket, "bad_request")
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            when (m["type"]?.jsonPrimitive?.content) {
                "auth" -> if (role == "host" && auth && hostKey == null) {
                    val key = runCatching { Base64.getUrlDecoder().decode(m.getValue("key").jsonPrimitive.content) }.getOrNull()
                    val proof = runCatching { Base64.getUrlDecoder().decode(m.getValue("proof").jsonPrimitive.content) }.getOrNull()
                    when {
                        key == null || proof == null || !proofOk(key, proof) -> reject(webSocket, "auth_failed")
                        RelayClient.roomFor(key) != room -> reject(webSocket, "room_claimed")
                        else -> {
                            hostKey = key
                            // Sambungan baru dari pemilik ruang yang sama menggantikan yang lama.
                            waiting.put(room, this)?.socket?.close(1000, "replaced")
                            webSocket.send(msg("waiting"))
                        }
                    }
                }
                "code_request" -> {
                    val key = hostKey
                    if (key != null && partner == null) webSocket.send(msg("code") {
                        put("code", newCode(key)); put("expiresIn", codeTtlSeconds)
                    })
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            partner?.send(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            waiting.remove(room, this)
            partner?.close(1000, null)
        }

        private fun proofOk(key: ByteArray, proof: ByteArray): Boolean = runCatching {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(dh(serverKey, key), "HmacSHA256"))
            mac.update("zaldaro-relay-auth".toByteArray())
            MessageDigest.isEqual(mac.doFinal(nonce), proof)
        }.getOrDefault(false)

        private fun reject(webSocket: WebSocket, code: String) {
            webSocket.send(msg("error") { put("code", code) })
            webSocket.close(1008, code)
        }
    }

    private fun msg(type: String, extra: JsonObjectBuilder.() -> Unit = {}) =
        buildJsonObject { put("type", type); extra() }.toString()
}

/** Argumen: [host] [port]; bawaan 127.0.0.1 8787. */
fun main(args: Array<String>) {
    Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
    val relay = RelayStandIn()
    println("Relay stand-in: " + relay.start(args.getOrElse(0) { "127.0.0.1" }, args.getOrNull(1)?.toInt() ?: 8787))
    Thread.currentThread().join()
}
