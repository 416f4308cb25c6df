/*
 * Shared helpers for the core tests: files held in memory on both ends, a polling wait, and the
 * NodeTest base class. NodeTest builds nodes on loopback with port 0 in one coroutine scope,
 * records them, and stops them all and cancels the scope after each test. Tests send MemSource
 * files, watch node state with awaitOffer and awaitStatus, which poll every 20 ms, then read what
 * arrived from MemSinks.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.transfer.FileSink
import id.zaldaro.core.transfer.FileSinkFactory
import id.zaldaro.core.transfer.FileSource
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After

/**
 * The seed defaults to the size, so equal sizes give equal bytes: randomBytes(10) twice returns
 * the same ten bytes.
 */
fun randomBytes(size: Int, seed: Int = size): ByteArray = Random(seed).nextBytes(size)

/** A file held in memory; [readDelayMs] slows each read of at most 8 KB. */
class MemSource(name: String, val bytes: ByteArray, private val readDelayMs: Long = 0) : FileSource {
    // The size is read once from the array; changing bytes in place keeps it valid.
    override val meta = FileMeta(name, bytes.size.toLong())
    override fun open(): InputStream = object : ByteArrayInputStream(bytes) {
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (readDelayMs > 0) Thread.sleep(readDelayMs)
            // Capped at 8192 so the delay applies per chunk; the no-argument read() is not
            // overridden and neither sleeps nor is capped.
            return super.read(b, off, minOf(len, 8192))
        }
    }
}

/** Sinks in memory: committed files by location, and how many sinks were opened. */
class MemSinks : FileSinkFactory {
    val committed = ConcurrentHashMap<String, ByteArray>()
    val opened = AtomicInteger()
    override fun create(meta: FileMeta): FileSink {
        // Counts every sink created, from 1, whether or not it is committed.
        val n = opened.incrementAndGet()
        return object : FileSink {
            override val output = ByteArrayOutputStream()
            // The location embeds the sink number, so two files of the same name get distinct
            // keys, e.g. "mem:2:a.txt" for the second sink.
            override fun commit() = "mem:$n:${meta.name}".also { committed[it] = output.toByteArray() }
            // Nothing is stored until commit, so an aborted sink never appears in committed.
            override fun abort() {}
        }
    }

    /**
     * Matches by the ":name" suffix; with several matches which one is returned is not defined.
     */
    fun bytesOf(name: String): ByteArray? = committed.entries.firstOrNull { it.key.endsWith(":$name") }?.value
}

/**
 * Checks the condition first and then every 20 ms; what() is evaluated only when the deadline has
 * passed, to build the failure message.
 */
fun await(timeoutMs: Long = 10_000, what: () -> Any? = { "condition" }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for ${what()}")
        Thread.sleep(20)
    }
}

fun ZaldaroNode.awaitStatus(id: String, status: TransferStatus, timeoutMs: Long = 10_000) =
    await(timeoutMs, { "$status of $id in ${transfers.value}" }) {
        transfers.value.any { it.id == id && it.status == status }
    }

/**
 * Returns the first pending offer without removing it; it stays there until the node itself drops
 * it.
 */
fun ZaldaroNode.awaitOffer(): PendingOffer {
    await(what = { "an offer on $deviceName" }) { pendingOffers.value.isNotEmpty() }
    return pendingOffers.value.first()
}

/** Nodes on 127.0.0.1 in one scope, stopped after each test. */
abstract class NodeTest {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val nodes = mutableListOf<ZaldaroNode>()

    /**
     * start = false gives a node whose stores can be used without opening a port.
     */
    fun node(
        name: String,
        sinks: FileSinkFactory = MemSinks(),
        decisionTimeoutMs: Long = 120_000,
        discovery: Boolean = false,
        trustStore: TrustStore = MemoryTrustStore(),
        blockStore: TrustStore = MemoryTrustStore(),
        start: Boolean = true,
    ) = ZaldaroNode(
        DeviceIdentity.generate(), name, "test", sinks, scope, preferredPort = 0,
        decisionTimeoutMs = decisionTimeoutMs, enableDiscovery = discovery,
        trustStore = trustStore, blockStore = blockStore,
    ).also { nodes += it; if (start) it.start() }

    /**
     * A non-null expectedKey makes the sender check the receiver's key in the handshake, as
     * unansweredOfferAndWrongKeyFail expects.
     */
    fun target(to: ZaldaroNode, expectedKey: ByteArray? = null) =
        SendTarget(to.deviceName, listOf("127.0.0.1"), to.port, expectedKey)

    @After
    fun stopNodes() {
        // Every node is stopped before the shared scope is cancelled.
        nodes.forEach { it.stop() }
        scope.cancel()
    }
}
