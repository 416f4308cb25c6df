package id.zaldaro.core

import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.crypto.SecureChannel
import id.zaldaro.core.discovery.Announcement
import id.zaldaro.core.discovery.LanDiscovery
import id.zaldaro.core.discovery.PairingInfo
import id.zaldaro.core.discovery.Peer
import id.zaldaro.core.discovery.localIpv4Addresses
import id.zaldaro.core.protocol.DEFAULT_TRANSFER_PORT
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.protocol.FrameCodec
import id.zaldaro.core.protocol.Hello
import id.zaldaro.core.relay.RelayClient
import id.zaldaro.core.relay.RelayConnection
import id.zaldaro.core.transfer.FileSinkFactory
import id.zaldaro.core.transfer.FileSource
import id.zaldaro.core.transfer.IncomingOffer
import id.zaldaro.core.transfer.PartialReceive
import id.zaldaro.core.transfer.ProgressListener
import id.zaldaro.core.transfer.ResumeHooks
import id.zaldaro.core.transfer.TransferOutcome
import id.zaldaro.core.transfer.receiveFiles
import id.zaldaro.core.transfer.sendFiles

import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

const val MAX_DEVICE_NAME = 40

/** Bersihkan nama perangkat dari karakter kontrol, rapikan, batasi panjang. */
fun cleanDeviceName(name: String): String {
    // Characters below a space (tabs, newlines) are dropped before trimming; then the result is
    // capped at 40.
    val clean = name.filter { it >= ' ' }.trim().take(MAX_DEVICE_NAME)
    // Input that is empty after cleaning gets the default name.
    return clean.ifEmpty { "Perangkat" }
}

/** Jeda antar percobaan ulang otomatis pengiriman. */
val RETRY_DELAYS_MS = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000)

/**
 * One device's node: discovery, a TCP server for incoming files, the send path,
 * trust and blocking, the relay fallback, and the transfer list.
 *
 * It runs in the given [CoroutineScope]. All state is exposed as [StateFlow]s.
 */
class ZaldaroNode(
    internal val identity: DeviceIdentity,
    deviceName: String,
    private val platform: String,
    private val sinkFactory: FileSinkFactory,
    private val scope: CoroutineScope,
    private val preferredPort: Int = DEFAULT_TRANSFER_PORT,
    private val decisionTimeoutMs: Long = 120_000,
    /** How long a dropped transfer waits for the sender to resume before it is given up on. */
    private val resumeTimeoutMs: Long = 30 * 60_000,
    enableDiscovery: Boolean = true,
    /** Base URL of a Zaldaro relay, e.g. "https://relay.example". Null disables the fallback. */
    val relayUrl: String? = null,
    private val trustStore: TrustStore = MemoryTrustStore(),
    private val blockStore: TrustStore = MemoryTrustStore(),
) {
    private var server: ServerSocket? = null
    private var serverJob: Job? = null

    /** The link currently sitting in `host()` waiting for a sender; null once it is taken. */
    @Volatile
    private var waitingRelay: RelayConnection? = null

    /** A transfer whose connection dropped, kept so the sender can resume it. */
    private class Parked(val partial: PartialReceive, val uiId: String, val parkedAt: Long)

    private data class ResumeKey(val peer: String, val transferId: String)

    private var expiryJob: Job? = null

    @Volatile
    var deviceName: String = cleanDeviceName(deviceName)
        set(value) {
            field = cleanDeviceName(value)
        }

    private val _trusted = MutableStateFlow(trustStore.load())
    val trusted: StateFlow<List<TrustedDevice>> = _trusted.asStateFlow()

    private val _blocked = MutableStateFlow(blockStore.load())
    val blocked: StateFlow<List<TrustedDevice>> = _blocked.asStateFlow()

    private val relay = relayUrl?.let { RelayClient(it) }

    /** This device's persistent relay room. */
    val room: String = RelayClient.roomFor(identity.publicKey)

    private val _relayState = MutableStateFlow(RelayState(RelayStatus.Off))

    /** Whether the relay link is up. */
    val relayState: StateFlow<RelayState> = _relayState.asStateFlow()

    /** The trusted device with [fingerprint], if any. */
    fun trustedDevice(fingerprint: String): TrustedDevice? =
        _trusted.value.firstOrNull { it.fingerprint == fingerprint }

    val fingerprint: String get() = identity.fingerprint

    /** Remember [publicKey] as a trusted device. */
    fun trust(publicKey: ByteArray, name: String) {
        val device = TrustedDevice.of(publicKey, name)
        update(_trusted, trustStore) { list ->
            list.filterNot { it.fingerprint == device.fingerprint } + device
        }
        // Trusting a device is also the way out for one that was blocked.
        unblock(device.fingerprint)
    }

    fun untrust(fingerprint: String) {
        update(_trusted, trustStore) { list -> list.filterNot { it.fingerprint == fingerprint } }
    }

    /** Refuse a device; it is also removed from the trusted list. */
    fun block(publicKey: ByteArray, name: String) {
        val device = TrustedDevice.of(publicKey, name)
        update(_blocked, blockStore) { list ->
            list.filterNot { it.fingerprint == device.fingerprint } + device
        }
        // Blocking also removes the device from the trusted list.
        untrust(device.fingerprint)
    }

    fun unblock(fingerprint: String) {
        update(_blocked, blockStore) { list -> list.filterNot { it.fingerprint == fingerprint } }
    }

    fun isBlocked(fingerprint: String): Boolean = _blocked.value.any { it.fingerprint == fingerprint }

    /** Apply [f] to the list in [flow], keep it sorted, and persist it; a failed save is ignored. */
    private fun update(
        flow: MutableStateFlow<List<TrustedDevice>>,
        store: TrustStore,
        f: (List<TrustedDevice>) -> List<TrustedDevice>,
    ) {
        // The list is kept sorted by name. The save runs outside the atomic update, and its
        // errors are swallowed, so memory and the store can differ.
        val list = flow.updateAndGet { f(it).sortedWith(TrustedDeviceNameComparator()) }
        runCatching { store.save(list) }
    }

    private val _transfers = MutableStateFlow<List<TransferState>>(emptyList())
    val transfers: StateFlow<List<TransferState>> = _transfers.asStateFlow()

    private val _pendingOffers = MutableStateFlow<List<PendingOffer>>(emptyList())
    val pendingOffers: StateFlow<List<PendingOffer>> = _pendingOffers.asStateFlow()

    /**
     * AnnouncementSource reads the node on each call, so every announcement has the current name and port.
     */
    private val discovery = if (enableDiscovery) LanDiscovery(scope, AnnouncementSource(this)) else null
    val peers: StateFlow<List<Peer>> = discovery?.peers ?: MutableStateFlow(emptyList())

    /** Sockets of in-flight transfers, so cancelling can actually stop the bytes. */
    internal val sockets = ConcurrentHashMap<String, Closeable>()
    internal val cancelled = ConcurrentHashMap.newKeySet<String>()

    /** Transfers waiting for their sender to come back, and the live receives keyed by peer+id. */
    private val parked = ConcurrentHashMap<ResumeKey, Parked>()
    private val activeReceives = ConcurrentHashMap<ResumeKey, Pair<String, Closeable>>()

    /** A resumed receive keeps the UI entry it had before; maps new ui id to the old one. */
    private val resumedFrom = ConcurrentHashMap<String, String>()

    /** Where to send to [peer], and, if it is trusted, the key it must present. */
    fun targetFor(peer: Peer): SendTarget {
        // An untrusted peer gets no expected key.
        val trusted = trustedDevice(peer.fingerprint) ?: return SendTarget.from(peer)
        return SendTarget.from(peer).copy(expectedKey = trusted.publicKeyBytes)
    }

    fun start() {
        // Calling start() again while the server is running does nothing.
        if (server != null) return

        val listener = try {
            // If the preferred port is taken, fall back to an ephemeral port. The port property
            // reports whichever one was actually bound.
            ServerSocket(preferredPort)
        } catch (_: Throwable) {
            ServerSocket(0)
        }
        server = listener
        serverJob = scope.launch(Dispatchers.IO) { acceptLoop(listener) }

        discovery?.start()

        relay?.let { client ->
            relayJob = scope.launch(Dispatchers.IO) { relayLoop(client) }
        }

        // Periodically give up on parked transfers whose sender never came back.
        expiryJob = scope.launch {
            while (isActive) {
                delay(30_000)
                expireParked()
            }
        }
    }

    private var relayJob: Job? = null

    /**
     * Keeps this device reachable through the relay: one connection waits in the room,
     * and as soon as a sender takes it, it is handed to [handleIncoming] and a new one
     * is opened. Failures are retried with a backoff of up to a minute.
     */
    private suspend fun relayLoop(client: RelayClient) {
        var backoff = 2_000L
        // A null relayJob counts as running. On the IO dispatcher the loop can start before the
        // launch result is assigned to relayJob.
        while (scope.isActive && relayJob?.isActive != false) {
            try {
                _relayState.value = RelayState(RelayStatus.Connecting)
                // The first callback publishes the waiting connection for createShortCode(). The
                // second runs once the link is up and resets the backoff.
                val connection = client.host(room, identity.keyPair, { waitingRelay = it }) {
                    _relayState.value = RelayState(RelayStatus.Online)
                    backoff = 2_000L
                }
                waitingRelay = null
                // Hand the sender off and immediately listen again, so the window in
                // which nobody can reach this device is as small as possible.
                scope.launch(Dispatchers.IO) { handleIncoming(Link.of(connection)) }
            } catch (e: Exception) {
                waitingRelay = null
                // stop() cancels relayJob and closes the waiting connection, which throws here.
                // Return quietly so the Off state is not overwritten with Error.
                if (relayJob?.isActive == false) return
                _relayState.value = RelayState(RelayStatus.Error, e.message)
                delay(backoff)
                // The backoff doubles on each failure: 2 s, 4 s, 8 s, 16 s, 32 s, then a cap of 60
                // s.
                backoff = (backoff * 2).coerceAtMost(60_000)
            }
        }
    }

    fun stop() {
        expiryJob?.cancel()
        // With now at Long.MAX_VALUE, every parked entry is past the timeout. All of them are
        // aborted and marked failed.
        expireParked(now = Long.MAX_VALUE)
        relayJob?.cancel()
        waitingRelay?.close()
        _relayState.value = RelayState(RelayStatus.Off)
        discovery?.stop()
        serverJob?.cancel()
        server?.close()
        server = null
        // Closing the sockets makes blocked transfer I/O throw, so those transfers end as
        // Cancelled or Failed.
        sockets.values.forEach { runCatching { it.close() } }
        // Nobody is left to answer a pending offer, so don't leave the transfer waiting
        // on a decision until the decision timeout lapses.
        _pendingOffers.value.forEach { it.reject() }
    }

    /** The fields encoded into a pairing QR — populated from this device's own state. */
    fun pairingInfo(): PairingInfo =
        PairingInfo(
            name = deviceName,
            publicKey = identity.publicKey,
            port = port,
            addresses = localIpv4Addresses(),
            relayUrl = relayUrl,
            room = if (relayUrl != null) room else null,
        )

    /** Abort a transfer; interrupts its in-flight socket I/O. */
    fun cancel(transferId: String) {
        cancelled.add(transferId)

        // A parked transfer waits on the sender. Close its streams now instead of at the
        // resume timeout.
        parked.entries.removeIf { (_, v) ->
            (v.uiId == transferId).also { if (it) v.partial.abort() }
        }

        // Only a transfer that has not connected yet is marked Cancelled here. A running one
        // reaches Cancelled through fail() once its closed socket throws.
        modify(transferId) { s ->
            if (s.status == TransferStatus.Connecting) s.copy(status = TransferStatus.Cancelled) else s
        }
        _pendingOffers.value.firstOrNull { it.transferId == transferId }?.reject()
        // Closing the socket interrupts a blocked read or write on that transfer.
        sockets[transferId]?.let { runCatching { it.close() } }
    }

    fun clearFinished() {
        // Keeps only active transfers and drops the finished ones.
        _transfers.update { list -> list.filter { it.isActive } }
    }

    /** Drop one transfer from the list. */
    fun remove(transferId: String) {
        _transfers.update { list -> list.filterNot { it.id == transferId } }
    }

    /** Mint a one-time code for this device; only possible while the relay link is online. */
    fun createShortCode(): ShortCode {
        val connection = waitingRelay
        if (connection == null || _relayState.value.status != RelayStatus.Online) {
            throw IOException("Belum terhubung ke server relay. Tunggu status Online, lalu coba lagi.")
        }
        // Only possible while a connection is waiting in the room.
        return connection.requestCode()
    }

    /** Turn a five-character code into something [send] can use, by looking it up on the relay. */
    fun resolveShortCode(code: String): SendTarget {
        val client = relay ?: throw IOException("Server relay belum diatur")
        // normalize() returns null for an invalid code.
        val normalized = ShortCode.normalize(code)
            ?: throw IOException("Kode harus 5 huruf/angka, mis. K7M4Q")
        return SendTarget.fromCode(client.baseUrl, client.lookupCode(normalized))
    }

    /**
     * Send [files] to [name] over whatever [connect] returns. Returns immediately;
     * progress arrives on [transfers].
     */
    fun sendVia(
        name: String,
        expectedKey: ByteArray?,
        files: List<FileSource>,
        keyVerified: Boolean = expectedKey != null,
        connect: () -> Link,
    ): String {
        // No hosts and port 0: the connect lambda decides how to reach the peer.
        val target = SendTarget(name, emptyList(), 0, expectedKey)
        val id = UUID.randomUUID().toString()
        put(
            TransferState(
                id = id, direction = Direction.Send, peerName = target.name,
                files = files.map { s -> s.meta }, status = TransferStatus.Connecting,
                keyVerified = keyVerified,
            ),
        )
        // The retry loop of SendVia.kt: a dropped link resumes under one session id.
        scope.launch(Dispatchers.IO) { sendVia(target, connect, id, files) }
        return id
    }

    /** Send [files] to a peer. `send()` returns immediately; progress arrives on [transfers]. */
    fun send(target: SendTarget, files: List<FileSource>): String {
        // A key is also counted as verified when it matches a trusted device's key.
        val verified = target.expectedKey?.let { key ->
            _trusted.value.any { it.publicKeyBytes.contentEquals(key) }
        } == true
        return sendVia(target.name, target.expectedKey, files, target.keyVerified || verified) { connect(target) }
    }

    private fun connect(target: SendTarget): Link {
        var lastError: Exception? = null

        if (target.port > 0) {
            // Fail fast when the relay is there as a fallback; otherwise give the direct
            // connection longer.
            val connectTimeout = if (target.room != null) 1_500 else 4_000
            for (host in target.hosts) {
                val socket = Socket()
                try {
                    socket.connect(InetSocketAddress(host, target.port), connectTimeout)
                    // Watchdog, not a deadline: a transfer legitimately idles while the
                    // peer decides, so allow at least the decision window plus slack for
                    // the bytes to arrive. It exists to fail loudly instead of hanging.
                    socket.soTimeout = (decisionTimeoutMs + 60_000).toInt()
                    socket.tcpNoDelay = true
                    return Link.of(socket)
                } catch (e: Exception) {
                    lastError = e
                    socket.close()
                }
            }
        }

        // The peer is not reachable directly: go through the relay instead.
        if (target.relayUrl == null || target.room == null) {
            throw IOException("Tidak bisa terhubung ke ${target.name}", lastError)
        }
        val expectedKey = target.expectedKey ?: throw IOException("Link tidak berisi kunci penerima")
        // The relay path accepts only a 32-byte key. Any other length throws
        // IllegalStateException.
        check(expectedKey.size == 32)

        // The secure handshake over this connection is what checks the receiver's key.
        val connection = RelayClient(target.relayUrl).guest(target.room)

        connection.readTimeoutMs = decisionTimeoutMs + 60_000
        return Link.of(connection)
    }

    // --- Inbound -------------------------------------------------------------------

    fun acceptIncoming(link: Link) {
        scope.launch(Dispatchers.IO) { handleIncoming(link) }
    }

    internal fun handleIncoming(link: Link) {
        val id = UUID.randomUUID().toString()
        // Registered before the handshake so cancel() and stop() can close this connection at any
        // point.
        sockets[id] = link.closeable
        try {
            link.closeable.use {
                // Constrain the handshake: an idle/garbage connection must not hang a thread.
                link.setReadTimeout(30_000)
                val secure = SecureChannel.respond(link.input, link.output, identity, hello)
                // From here the peer may legitimately sit on a prompt, so lift the bound
                // to the decision window plus slack for the bytes to arrive.
                link.setReadTimeout(decisionTimeoutMs + 60_000)

                // Peer-supplied name and platform are truncated before they reach the UI.
                val remote = FrameCodec.decodeHello(secure.remoteHello)
                val received = receiveFiles(
                    channel = secure,
                    peerName = remote.name.take(64),
                    peerPlatform = remote.platform.take(16),
                    decide = { offer -> awaitDecision(id, offer, link) },
                    sinkFactory = sinkFactory,
                    progress = progressUpdater(id),
                    resume = resumeHooks(id, link.closeable),
                )
                finish(id, received)
            }
        } catch (e: Exception) {
            // A dropped connection on a parked transfer is not a failure: wait for the
            // sender. expireParked() marks it failed if they never come back.
            if (parked.values.any { it.uiId == id }) {
                modify(id) { it.copy(status = TransferStatus.Connecting, message = "Koneksi terputus, menunggu pengirim menyambung ulang…") }
            } else if (transfers.value.any { it.id == id }) {
                fail(id, e)
            }
        } finally {
            sockets.remove(id)
        }
    }

    private fun awaitDecision(id: String, offer: IncomingOffer, link: Link): Boolean {
        // Blocked devices are refused outright.
        if (isBlocked(offer.peerFingerprint)) return false

        val trusted = trustedDevice(offer.peerFingerprint)
        put(
            TransferState(
                id = id, direction = Direction.Receive, peerName = offer.peerName,
                files = offer.files, status = TransferStatus.WaitingForAccept,
                verificationCode = offer.verificationCode, keyVerified = trusted != null,
                peerPublicKey = offer.peerPublicKey,
                viaRelay = link.viaRelay, viaNearby = link.viaNearby,
            ),
        )

        // A resumed transfer was already accepted the first time; its earlier UI entry
        // is replaced by this one.
        if (offer.resuming) {
            // The id was recorded by resumeHooks.begin() when a parked transfer matched, so the
            // old UI entry can be removed here.
            resumedFrom.remove(id)?.let { original ->
                _transfers.update { list -> list.filterNot { it.id == original } }
            }
            modify(id) { it.copy(status = TransferStatus.Transferring, message = "Dilanjutkan setelah koneksi terputus") }
            return true
        }

        val decision = CompletableDeferred<Boolean>()
        val pending = PendingOffer(
            transferId = id,
            offer = offer,
            trusted = trusted != null,
            decision = decision,
            onTrust = { trust(offer.peerPublicKey, offer.peerName) },
            onBlock = { block(offer.peerPublicKey, offer.peerName) },
        )
        // Blocks this IO thread until the user decides or [decisionTimeoutMs] passes;
        // no answer counts as a rejection.
        _pendingOffers.update { it + pending }
        // Blocks this IO thread. A timeout gives null, which counts as a rejection.
        val accepted = runBlocking { withTimeoutOrNull(decisionTimeoutMs) { awaitAccepted(decision) } } ?: false
        // Removes by identity, so only this connection's offer is dropped.
        _pendingOffers.update { list -> list.filterNot { it === pending } }
        return accepted
    }

    /** Resume registry entry for one connection's receive: waits on `parked`, parks on drop. */
    private fun resumeHooks(id: String, closeable: Closeable) = object : ResumeHooks {
        private var key: ResumeKey? = null

        override fun begin(peerFingerprint: String, transferId: String, files: List<FileMeta>): PartialReceive? {
            val k = ResumeKey(peerFingerprint, transferId)
            key = k

            // A retry can arrive before the receive it replaces has noticed its socket
            // dying. Close that one and give it a moment to park, so it stops writing
            // into files this receive is about to open.
            activeReceives.put(k, id to closeable)?.let {
                runCatching { it.second.close() }
                val deadline = System.currentTimeMillis() + 5_000
                while (!parked.containsKey(k) && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20)
                }
            }

            val found = parked.remove(k) ?: return null
            // Resume only what matches what is on disk; anything else is a fresh transfer.
            if (found.partial.files != files) {
                found.partial.abort()
                return null
            }
            // awaitDecision() uses this to replace the old UI entry with the new one.
            resumedFrom[id] = found.uiId
            return found.partial
        }

        override fun suspend(partial: PartialReceive) {
            val k = key ?: return
            // Keyed by peer and transfer id. It keeps this connection's UI id so expiry and
            // cancel() can find the entry. A receive cancelled here is dropped, not parked: the
            // sender's retry must not resume it.
            if (id in cancelled) partial.abort() else parked[k] = Parked(partial, id, System.currentTimeMillis())
            // Drop the active entry only if it still belongs to this connection. If a newer
            // receive has already taken over the key, its entry stays.
            activeReceives.computeIfPresent(k) { _, value -> if (value.first == id) null else value }
        }

        override fun end() {
            val k = key ?: return
            activeReceives.computeIfPresent(k) { _, value -> if (value.first == id) null else value }
        }
    }

    /** Drop parked transfers whose sender never came back. */
    private fun expireParked(now: Long = System.currentTimeMillis()) {
        parked.entries.removeIf { (_, v) ->
            (now - v.parkedAt > resumeTimeoutMs).also { expired ->
                if (expired) {
                    v.partial.abort()
                    modify(v.uiId) { it.copy(status = TransferStatus.Failed, message = "Pengirim tidak menyambung ulang") }
                }
            }
        }
    }

    /** Coalesces progress callbacks so the UI isn't flooded (~10/sec), always flushing the terminal byte. */
    internal fun progressUpdater(id: String): ProgressListener {
        var lastEmit = 0L
        return ProgressListener { done, total ->
            val now = System.nanoTime()
            // The first update (done == 0) and the last (done == total) are always emitted.
            val isEnd = done == 0L || done == total
            // 100 000 000 ns is 100 ms, which gives at most about 10 updates per second.
            if (isEnd || now - lastEmit >= 100_000_000L) {
                lastEmit = now
                modify(id) { it.copy(status = TransferStatus.Transferring, transferred = done, total = total) }
            }
        }
    }

    // --- Terminal state ------------------------------------------------------------

    internal fun finish(id: String, outcome: TransferOutcome) = modify(id) { s ->
        when (outcome) {
            is TransferOutcome.Completed ->
                s.copy(status = TransferStatus.Completed, transferred = s.total, locations = outcome.locations)
            TransferOutcome.Rejected -> s.copy(status = TransferStatus.Rejected)
            is TransferOutcome.Failed -> s.copy(status = TransferStatus.Failed, message = outcome.message)
        }
    }

    internal fun fail(id: String, e: Exception) = modify(id) { s ->
        if (id in cancelled) s.copy(status = TransferStatus.Cancelled)
        else s.copy(status = TransferStatus.Failed, message = e.message ?: e.javaClass.simpleName)
    }

    /**
     * Encoded on each use, so a rename applies to the next handshake.
     */
    internal val hello: ByteArray
        get() = FrameCodec.encodeHello(Hello(name = deviceName, platform = platform))

    /** Our announcement on the LAN: name, platform, public key and TCP port. */
    internal fun announcement(): Announcement {
        val publicKeyB64 = Base64.getEncoder().encodeToString(identity.publicKey)
        return Announcement(name = deviceName, platform = platform, key = publicKeyB64, port = port)
    }

    /**
     * 0 until start() has bound the server.
     */
    val port: Int get() = server?.localPort ?: 0

    // --- Shared state helpers ------------------------------------------------------

    private fun put(state: TransferState) = _transfers.update { (listOf(state) + it).ordered() }

    internal fun modify(id: String, transform: (TransferState) -> TransferState) = _transfers.update { list ->
        list.map { if (it.id == id) transform(it).stamped(old = it) else it }.ordered()
    }

    /**
     * Fill in timestamps. Called with the old state so "finishedAt" can be preserved
     * instead of being moved every time the transfer is touched.
     */
    private fun TransferState.stamped(old: TransferState): TransferState {
        val now = System.currentTimeMillis()
        return copy(
            startedAt = startedAt ?: now.takeIf { status == TransferStatus.Transferring },
            finishedAt = if (!isActive) old.finishedAt ?: now else null,
        )
    }

    private fun List<TransferState>.ordered() =
        sortedWith(FinishedAtComparator(ActiveFirstComparator()))
}
