/*
 * Runs in-process nodes on loopback through NodeTest and checks whole transfers end to end: files
 * sent both ways at once, how the receiver's accept, trust, reject and block decisions set
 * statuses and lists, cancelling from either side, an offer left undecided, and a wrong expected
 * key. Each test sends with target(), waits for the receiver's pending offer, decides it, then
 * polls both nodes with awaitStatus. The sender's id and the receiver's transferId are separate
 * values, so each side is checked with its own id.
 */
package id.zaldaro.core

import id.zaldaro.core.TransferStatus.Cancelled
import id.zaldaro.core.TransferStatus.Completed
import id.zaldaro.core.TransferStatus.Failed
import id.zaldaro.core.TransferStatus.Rejected
import id.zaldaro.core.crypto.DeviceIdentity
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Test

class NodeTransferTest : NodeTest() {

    @Test
    fun twoFilesGoBothWaysAndArriveWhole() {
        val sinksA = MemSinks()
        val sinksB = MemSinks()
        val a = node("A", sinksA)
        val b = node("B", sinksB)
        // MemSource hands out at most 8192 bytes per read, so the 300_000-byte file takes at least
        // 37 reads and the 1-byte file still makes a one-byte transfer.
        val toB = listOf(MemSource("a1.bin", randomBytes(300_000)), MemSource("a2.txt", "halo".toByteArray()))
        val toA = listOf(MemSource("b1.bin", randomBytes(70_000)), MemSource("b2.bin", randomBytes(1)))

        // Both sends start before either offer is decided, so the two directions run at the same
        // time.
        val ab = a.send(target(b), toB)
        val ba = b.send(target(a), toA)
        val atB = b.awaitOffer().also { it.accept() }
        val atA = a.awaitOffer().also { it.accept() }

        a.awaitStatus(ab, Completed)
        b.awaitStatus(ba, Completed)
        b.awaitStatus(atB.transferId, Completed)
        a.awaitStatus(atA.transferId, Completed)
        // bytesOf matches on the name, so the names must differ within each sink.
        for (f in toB) assertContentEquals(f.bytes, sinksB.bytesOf(f.meta.name))
        for (f in toA) assertContentEquals(f.bytes, sinksA.bytesOf(f.meta.name))
        // The receiver's row is expected to hold one location per committed file, two here.
        assertEquals(2, b.transfers.value.single { it.id == atB.transferId }.locations.size)
    }

    @Test
    fun acceptTrustRejectAndBlockDecideOffers() {
        val sinksB = MemSinks()
        val a = node("A")
        val b = node("B", sinksB)
        // Sends one 10-byte file to B, applies decide to B's offer and returns the sender's id
        // with the receiver's id.
        fun offer(decide: (PendingOffer) -> Unit): Pair<String, String> {
            val id = a.send(target(b), listOf(MemSource("f", randomBytes(10))))
            val offer = b.awaitOffer().also(decide)
            return id to offer.transferId
        }

        val (sent1, got1) = offer { it.accept(trustDevice = true) }
        a.awaitStatus(sent1, Completed)
        b.awaitStatus(got1, Completed)
        // Accepting with trustDevice = true is expected to put A's fingerprint on B's trusted
        // list.
        assertEquals(listOf(a.fingerprint), b.trusted.value.map { it.fingerprint })

        // Reject and block both end as Rejected on both sides; only block also adds A to B's
        // blocked list.
        for (decide in listOf(PendingOffer::reject, PendingOffer::block)) {
            val (sent, got) = offer { decide(it) }
            a.awaitStatus(sent, Rejected)
            b.awaitStatus(got, Rejected)
        }
        assertEquals(listOf(a.fingerprint), b.blocked.value.map { it.fingerprint })
        assertTrue(b.trusted.value.isEmpty(), "blocking drops trust")

        // A blocked sender is refused without an offer or a row on the receiver.
        a.awaitStatus(a.send(target(b), listOf(MemSource("g", randomBytes(10)))), Rejected)
        // The refused send leaves three rows (accepted, rejected, blocked) and one committed file,
        // from the accepted offer.
        assertTrue(b.pendingOffers.value.isEmpty())
        assertEquals(3, b.transfers.value.size)
        assertEquals(1, sinksB.committed.size)

        // All three rows are finished, so clearing is expected to empty the list.
        b.clearFinished()
        assertTrue(b.transfers.value.isEmpty())
    }

    @Test
    fun cancelOnEitherSideEndsCancelled() {
        val sinksB = MemSinks()
        val a = node("A")
        val b = node("B", sinksB)
        // 1_000_000 bytes at 20 ms per read of at most 8192 bytes is at least 123 reads, about 2.5
        // s, so a cancel lands mid-transfer; waiting for transferred > 0 makes sure bytes are
        // already flowing.
        fun slowSend(): Pair<String, String> {
            val id = a.send(target(b), listOf(MemSource("slow", randomBytes(1_000_000), readDelayMs = 20)))
            val got = b.awaitOffer().also { it.accept() }.transferId
            await { b.transfers.value.any { it.id == got && it.transferred > 0 } }
            return id to got
        }

        val (sent, _) = slowSend()
        a.cancel(sent)
        a.awaitStatus(sent, Cancelled)

        // The receiver's cancel sticks: the sender's retry is a new offer, not a silent resume.
        val (sent2, got2) = slowSend()
        b.cancel(got2)
        b.awaitStatus(got2, Cancelled)
        // The offer seen here is the retry's new one; rejecting it ends the sender's transfer as
        // Rejected while got2 stays Cancelled.
        b.awaitOffer().reject()
        a.awaitStatus(sent2, Rejected)
        b.awaitStatus(got2, Cancelled)
        assertTrue(sinksB.committed.isEmpty())
    }

    @Test
    fun unansweredOfferAndWrongKeyFail() {
        val a = node("A")
        // With 300 ms instead of the default 120_000, an offer nobody decides is rejected almost
        // at once.
        val b = node("B", decisionTimeoutMs = 300)

        // No decision within the timeout counts as a rejection.
        val unanswered = a.send(target(b), listOf(MemSource("f", randomBytes(10))))
        // The offer is only observed and never decided, so the timeout settles it.
        val got = b.awaitOffer().transferId
        a.awaitStatus(unanswered, Rejected)
        b.awaitStatus(got, Rejected)
        assertTrue(b.pendingOffers.value.isEmpty())

        // A sender expecting another device's key stops at the handshake, before any offer.
        val wrongKey = a.send(target(b, DeviceIdentity.generate().publicKey), listOf(MemSource("f", randomBytes(10))))
        a.awaitStatus(wrongKey, Failed)
        // Only the timed-out row exists on B; the wrong-key attempt left no row.
        assertEquals(1, b.transfers.value.size)
    }
}
