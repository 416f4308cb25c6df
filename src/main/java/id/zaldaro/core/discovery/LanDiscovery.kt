/*
 * Finds peers on the local network by sending this node's announcement as JSON over UDP, to a
 * multicast group and to each interface's broadcast addresses, while listening on the same port.
 * start opens one socket, which is shared by a receive loop and by a loop that announces, expires
 * stale peers and then waits two seconds. stop cancels both loops and clears all state. Valid
 * announcements are keyed by the fingerprint of their 32-byte key and kept in a map under that
 * map's own lock. The map is published as a name-sorted list through a state flow.
 */
package id.zaldaro.core.discovery

import id.zaldaro.core.crypto.fingerprintOf
import id.zaldaro.core.protocol.FrameCodec
import java.io.IOException
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** UDP multicast + broadcast peer discovery. */
class LanDiscovery(
    private val scope: CoroutineScope,
    private val self: () -> Announcement,
    private val port: Int = DISCOVERY_PORT,
    private val includeLoopback: Boolean = false,
) {
    private val group: InetAddress = InetAddress.getByName(DISCOVERY_GROUP)
    private var socket: MulticastSocket? = null
    private var jobs: List<Job> = emptyList()

    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: StateFlow<List<Peer>> = _peers.asStateFlow()
    /**
     * Fingerprint to peer. Both loops touch it, so every access synchronizes on the map itself.
     */
    private val known = LinkedHashMap<String, Peer>()

    @Throws(IOException::class)
    fun start() {
        // Calling start again while running does nothing. Because stop resets socket to null,
        // start can run again after stop.
        if (socket != null) return
        val s = MulticastSocket(port).apply {
            broadcast = true
            // Makes receive return every second, so the receive loop can notice cancellation even
            // when no traffic arrives.
            soTimeout = 1000
            // Keeps multicast copies from passing the first router.
            timeToLive = 1
        }
        for (ni in interfaces()) {
            // A join failure on one interface is ignored, so the others still join.
            runCatching { s.joinGroup(InetSocketAddress(group, port), ni) }
        }
        socket = s
        jobs = listOf(
            scope.launch(Dispatchers.IO) { receiveLoop(s) },
            scope.launch(Dispatchers.IO) {
                while (isActive) {
                    announce(s)
                    expire()
                    delay(ANNOUNCE_INTERVAL_MS)
                }
            },
        )
    }

    fun stop() {
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        // Closing the socket makes a blocked receive throw, which ends the receive loop through
        // its break.
        socket?.close()
        socket = null
        synchronized(known) { known.clear() }
        _peers.value = emptyList()
    }

    /**
     * This is read again on every announce, so interfaces that come up later are used. An
     * interface whose queries throw is left out.
     */
    private fun interfaces(): List<NetworkInterface> =
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { ni ->
                runCatching {
                    ni.isUp && ni.supportsMulticast() &&
                        (includeLoopback || !ni.isLoopback) &&
                        Collections.list(ni.inetAddresses).any { it is Inet4Address }
                }.getOrDefault(false)
            }

    private fun announce(s: MulticastSocket) {
        val data = FrameCodec.json.encodeToString(Announcement.serializer(), self())
            .toByteArray(Charsets.UTF_8)
        for (ni in interfaces()) {
            // Each interface gets the multicast copy plus one broadcast per address that has a
            // broadcast address. A failure on one interface does not stop the others. The interface
            // is set and used under the socket's lock, as both loops announce on this socket.
            runCatching { synchronized(s) { s.networkInterface = ni; s.send(DatagramPacket(data, data.size, group, port)) } }
            for (ia in ni.interfaceAddresses) {
                // An address without one reports 0.0.0.0, which would reach only this host.
                val b = ia.broadcast?.takeUnless { it.isAnyLocalAddress } ?: continue
                runCatching { s.send(DatagramPacket(data, data.size, b, port)) }
            }
        }
    }

    private fun receiveLoop(s: MulticastSocket) {
        // Datagrams longer than this are truncated to its size before decoding.
        val buf = ByteArray(2048)
        // The key is read once. This node's own announcements come back through multicast and
        // broadcast, and they are skipped by this key.
        val selfKey = self().key
        while (scope.isActive && !s.isClosed) {
            val pkt = DatagramPacket(buf, buf.size)
            try {
                s.receive(pkt)
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: Exception) {
                break
            }
            val announce = runCatching {
                FrameCodec.json.decodeFromString(
                    Announcement.serializer(),
                    String(pkt.data, pkt.offset, pkt.length, Charsets.UTF_8),
                )
            }.getOrNull() ?: continue
            if (announce.key == selfKey) continue
            // Rejects announcements whose advertised port cannot be connected to.
            if (announce.port !in 1..65535) continue
            val keyBytes = runCatching { Base64.getDecoder().decode(announce.key) }.getOrNull() ?: continue
            // Only keys that decode to exactly 32 bytes are accepted. Undecodable Base64 is
            // skipped.
            if (keyBytes.size != 32) continue
            val fp = fingerprintOf(keyBytes)
            val isNew: Boolean
            synchronized(known) {
                // A first packet from a fingerprint sets isNew and triggers an immediate reply
                // announce. Later packets only refresh the host, name and lastSeen.
                isNew = !known.containsKey(fp)
                known[fp] = Peer(
                    name = announce.name.take(64),
                    platform = announce.platform.take(16),
                    publicKey = keyBytes,
                    fingerprint = fp,
                    host = pkt.address.hostAddress,
                    port = announce.port,
                    lastSeen = System.currentTimeMillis(),
                )
            }
            publish()
            if (isNew) runCatching { announce(s) } // announce right away to a newly seen peer
        }
    }

    private fun expire() {
        val now = System.currentTimeMillis()
        synchronized(known) {
            // With lastSeen at 10000, the peer is kept at now = 18000 and removed at 18001.
            known.values.removeAll { now - it.lastSeen > PEER_TIMEOUT_MS }
        }
        publish()
    }

    private fun publish() {
        // The sorted copy is taken under the lock, so later map changes never alter a list already
        // published. Names are compared without regard to case.
        _peers.value = synchronized(known) { known.values.sortedBy { it.name.lowercase() } }
    }
}

/** Best-effort list of the non-loopback, non-link-local local IPv4 addresses. */
fun localIpv4Addresses(): List<String> =
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
        .flatMap { Collections.list(it.inetAddresses) }
        .filterIsInstance<Inet4Address>()
        .filter { !it.isLinkLocalAddress }
        .mapNotNull { it.hostAddress }

/**
 * An address in the administratively scoped multicast range.
 */
const val DISCOVERY_GROUP = "239.255.41.83"

const val DISCOVERY_PORT = 41831

private const val ANNOUNCE_INTERVAL_MS = 2_000L

/**
 * Four announce intervals, so a peer survives a few lost datagrams.
 */
private const val PEER_TIMEOUT_MS = 8_000L
