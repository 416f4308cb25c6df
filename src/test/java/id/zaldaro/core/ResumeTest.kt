package id.zaldaro.core

import id.zaldaro.core.TransferStatus.Completed
import id.zaldaro.core.TransferStatus.Failed
import java.io.FilterOutputStream
import java.io.IOException
import java.net.Socket
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Test

class ResumeTest : NodeTest() {
    /** A Link over a real socket to [to] whose output fails once [cutAfter] more bytes would go out. */
    private fun link(to: ZaldaroNode, cutAfter: Long = Long.MAX_VALUE): Link {
        val socket = Socket("127.0.0.1", to.port)
        val out = object : FilterOutputStream(socket.getOutputStream()) {
            var left = cutAfter
            override fun write(b: ByteArray, off: Int, len: Int) {
                if (len > left) throw IOException("cut")
                left -= len
                out.write(b, off, len)
            }
        }
        return Link(socket.getInputStream(), out, socket)
    }

    @Test
    fun cutConnectionResumesWhereItStopped() {
        val sinksB = MemSinks()
        val a = node("A")
        val b = node("B", sinksB)
        val files = listOf(MemSource("one", randomBytes(300_000)), MemSource("two", randomBytes(500_000)))
        var attempts = 0
        val id = a.sendVia("B", null, files) { link(b, if (attempts++ == 0) 400_000 else Long.MAX_VALUE) }
        b.awaitOffer().accept()

        a.awaitStatus(id, Completed)
        // The resumed receive replaces the first row and continues the half-written second file.
        await(what = { b.transfers.value }) { b.transfers.value.singleOrNull()?.status == Completed }
        for (f in files) assertContentEquals(f.bytes, sinksB.bytesOf(f.meta.name))
        assertEquals(2, attempts)
        assertEquals(2, sinksB.opened.get())
    }

    @Test
    fun resumeToAChangedFileOrAnotherDeviceFails() {
        val sinksB = MemSinks()
        val a = node("A")
        val b = node("B", sinksB)
        val c = node("C")

        // The start of the file changed before the retry: the receiver's hash check fails it.
        val bytes = randomBytes(500_000)
        var attempts = 0
        val changed = a.sendVia("B", null, listOf(MemSource("f", bytes))) {
            if (attempts++ == 1) bytes[0] = (bytes[0] + 1).toByte()
            link(b, if (attempts == 1) 200_000 else Long.MAX_VALUE)
        }
        b.awaitOffer().accept()
        a.awaitStatus(changed, Failed)
        await(what = { b.transfers.value }) { b.transfers.value.singleOrNull()?.status == Failed }
        assertTrue(sinksB.committed.isEmpty())

        // The first handshake pins B's key, so a retry that reaches C stops there.
        var tries = 0
        val moved = a.sendVia("B", null, listOf(MemSource("g", randomBytes(500_000)))) {
            if (tries++ == 0) link(b, 200_000) else link(c)
        }
        b.awaitOffer().accept()
        a.awaitStatus(moved, Failed)
        assertEquals(2, tries)
        assertTrue(c.transfers.value.isEmpty() && c.pendingOffers.value.isEmpty())
    }
}
