package id.zaldaro.core

import id.zaldaro.core.TransferStatus.Completed
import id.zaldaro.core.discovery.localIpv4Addresses
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Test

/**
 * Discovery sends multicast and broadcast on every interface, so this runs only inside a network
 * namespace of its own (unshare -n, lo up, a veth pair with private addresses and multicast on).
 */
class LanDiscoveryTest : NodeTest() {
    /** True when an ancestor process sits in another network namespace, i.e. this run made its own. */
    private fun inOwnNetNamespace(): Boolean {
        fun ns(pid: Any) = runCatching { Files.readSymbolicLink(Paths.get("/proc/$pid/ns/net")) }.getOrNull()
        val own = ns("self") ?: return false
        var p = ProcessHandle.current().parent()
        while (p.isPresent) {
            if (ns(p.get().pid()).let { it != null && it != own }) return true
            p = p.get().parent()
        }
        return false
    }

    @Test
    fun nodesFindEachOtherSendToAPeerAndForgetOneThatStops() {
        assertTrue(inOwnNetNamespace(), "run it inside a network namespace of its own (README)")
        val sinksB = MemSinks()
        val a = node("A", discovery = true)
        val b = node("B", sinksB, discovery = true)

        await(5_000, { a.peers.value to b.peers.value }) {
            a.peers.value.map { it.name } == listOf("B") && b.peers.value.map { it.name } == listOf("A")
        }
        val toB = a.peers.value.single()
        val toA = b.peers.value.single()
        assertEquals(b.port to b.fingerprint, toB.port to toB.fingerprint)
        assertEquals(a.port to a.fingerprint, toA.port to toA.fingerprint)
        assertTrue(toB.host in localIpv4Addresses() && toA.host in localIpv4Addresses(), "$toB $toA")

        val bytes = randomBytes(50_000)
        val id = a.send(a.targetFor(toB), listOf(MemSource("lan.bin", bytes)))
        b.awaitOffer().accept()
        a.awaitStatus(id, Completed)
        assertContentEquals(bytes, sinksB.bytesOf("lan.bin"))

        b.stop()
        await(12_000, { a.peers.value }) { a.peers.value.isEmpty() }
    }
}
