package id.zaldaro.core.relay

import id.zaldaro.core.MemSinks
import id.zaldaro.core.MemSource
import id.zaldaro.core.NodeTest
import id.zaldaro.core.RelayStatus
import id.zaldaro.core.SendTarget
import id.zaldaro.core.TransferStatus.Completed
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.await
import id.zaldaro.core.awaitOffer
import id.zaldaro.core.awaitStatus
import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.discovery.PairingInfo
import id.zaldaro.core.randomBytes
import java.io.IOException
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.After
import org.junit.Test
import stubs.relay.RelayStandIn

/** Issue 5: link pairing, the relay and short codes, through nodes and the relay stand-in. */
class RelayJobsTest : NodeTest() {
    private val relay = RelayStandIn()
    private val base = relay.start("127.0.0.1", 0)
    private val relayNodes = mutableListOf<ZaldaroNode>()

    /** Node yang relay-nya diarahkan ke stand-in; tanpa discovery. */
    private fun relayNode(name: String, sinks: MemSinks = MemSinks()) = ZaldaroNode(
        DeviceIdentity.generate(), name, "test", sinks, scope, preferredPort = 0,
        decisionTimeoutMs = 10_000, enableDiscovery = false, relayUrl = base,
    ).also { relayNodes += it; it.start() }

    /**
     * Returns the node itself, so it can be chained right after relayNode.
     */
    private fun ZaldaroNode.online() = apply {
        await(what = { relayState.value }) { relayState.value.status == RelayStatus.Online }
    }

    @After
    fun stopRelay() {
        relayNodes.forEach { it.stop() }
        relay.close()
    }

    @Test
    fun pairingLinkDecodesBackToTarget() {
        val info = node("Ponsel Ani").pairingInfo()
        // decode returns null for a link it cannot read; !! turns that into a test failure.
        val direct = SendTarget.from(PairingInfo.decode(info.encode())!!)
        assertEquals("Ponsel Ani", direct.name)
        assertEquals(info.port, direct.port)
        assertContentEquals(info.publicKey, direct.expectedKey)

        val room = RelayClient.roomFor(info.publicKey)
        val https = info.copy(port = 0, relayUrl = "https://relay.test:8443/", room = room).encode()
        val viaRelay = PairingInfo.decode(https)!!
        assertEquals("https://relay.test:8443" to room, viaRelay.relayUrl to viaRelay.room)
        // Link terpotong di tengah kunci tidak boleh menghasilkan tujuan.
        assertNull(PairingInfo.decode(https.take(https.indexOf("k=") + 20)))
    }

    @Test
    fun receiverGoesOnline() {
        relayNode("A").online()
    }

    @Test
    fun sendsByLinkThroughRelay() {
        val sinksA = MemSinks()
        val a = relayNode("A", sinksA).online()
        // Port 0 and no addresses leave the relay as the only route to A.
        val link = a.pairingInfo().copy(port = 0, addresses = emptyList()).encode()
        val files = listOf(MemSource("satu.bin", randomBytes(300_000)), MemSource("dua.txt", "halo".toByteArray()))

        // B tidak punya relay sendiri: hanya link itu yang membawanya ke A.
        val b = node("B")
        // B is a plain node without a relay URL of its own.
        val sent = b.send(SendTarget.from(PairingInfo.decode(link)!!), files)
        val got = a.awaitOffer().also { it.accept() }.transferId
        b.awaitStatus(sent, Completed)
        a.awaitStatus(got, Completed)
        files.forEach { assertContentEquals(it.bytes, sinksA.bytesOf(it.meta.name)) }
        // The receiver's row is expected to record that it arrived through the relay.
        assertTrue(a.transfers.value.single { it.id == got }.viaRelay)
    }

    @Test
    fun shortCodeFindsReceiverOnce() {
        val sinksA = MemSinks()
        val a = relayNode("A", sinksA).online()
        val b = relayNode("B")
        // The code comes from A, which must be online for the relay to hold it.
        val code = a.createShortCode().code
        val file = MemSource("kode.bin", randomBytes(50_000))

        val sent = b.send(b.resolveShortCode(code), listOf(file))
        val got = a.awaitOffer().also { it.accept() }.transferId
        b.awaitStatus(sent, Completed)
        a.awaitStatus(got, Completed)
        assertContentEquals(file.bytes, sinksA.bytesOf("kode.bin"))

        // Chooses a code that surely differs from the real one: YYYYY if the real code is ZZZZZ.
        val wrong = if (code == "ZZZZZ") "YYYYY" else "ZZZZZ"
        // The real code is tried second and, already used once, is expected to fail like the
        // unknown one.
        for (c in listOf(wrong, code)) {
            val e = assertFailsWith<IOException> { b.resolveShortCode(c) }
            // Only the start of the message is checked.
            assertTrue(e.message!!.startsWith("Kode tidak ditemukan atau sudah kedaluwarsa"), e.message)
        }
    }
}
