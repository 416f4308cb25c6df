/*
 * Drives SecureChannel.initiate and respond over a real loopback socket pair, with Bob answering
 * on another thread through a CompletableFuture so both ends of the handshake can progress at
 * once. Tests check that both ends agree on a six-digit verification code, learn each other's
 * static key and hello payload, and pass messages in order both ways. An initiator expecting a
 * different key throws NoiseException and leaves the responder with an I/O error. A single flipped
 * bit in a sent frame makes receive throw NoiseException.
 */
package id.zaldaro.core.crypto

import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SecureChannelTest {
    /**
     * JUnit builds a new instance per test, so each test gets fresh identities.
     */
    private val alice = DeviceIdentity.generate()
    private val bob = DeviceIdentity.generate()

    /** Dua socket loopback yang sudah tersambung (klien, server). */
    private fun socketPair(): Pair<Socket, Socket> =
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val client = Socket(server.inetAddress, server.localPort)
            // The server socket closes when use ends, but the accepted and client sockets stay
            // open.
            val accepted = server.accept()
            // A 10 s read timeout turns a stalled handshake into an IOException instead of a hang.
            client.soTimeout = 10_000
            accepted.soTimeout = 10_000
            client to accepted
        }

    /** Bob menjawab di thread lain. */
    private fun respondAsync(socket: Socket): CompletableFuture<SecureChannel> =
        CompletableFuture.supplyAsync {
            // The socket is passed as the closeable, so closing the channel closes the socket.
            SecureChannel.respond(socket.getInputStream(), socket.getOutputStream(), bob, "halo dari bob".toByteArray(), socket)
        }

    @Test
    fun handshakeCompletesAndMessagesFlowBothWays() {
        val (client, server) = socketPair()
        val pending = respondAsync(server)
        // Alice passes Bob's real key as the expected key, so the handshake must succeed.
        SecureChannel.initiate(client.getInputStream(), client.getOutputStream(), alice, "halo dari alice".toByteArray(), bob.publicKey, client).use { a ->
            pending.get(10, TimeUnit.SECONDS).use { b ->
                assertEquals(a.verificationCode, b.verificationCode)
                assertTrue(a.verificationCode.matches(Regex("\\d{6}")))
                assertArrayEquals(bob.publicKey, a.remoteStatic)
                assertArrayEquals(alice.publicKey, b.remoteStatic)
                assertEquals("halo dari bob", String(a.remoteHello))
                assertEquals("halo dari alice", String(b.remoteHello))

                // Two sends arrive as two separate messages, in order.
                a.send("satu".toByteArray())
                a.send("dua".toByteArray())
                assertEquals("satu", String(b.receive()))
                assertEquals("dua", String(b.receive()))
                b.send("balasan".toByteArray())
                assertEquals("balasan", String(a.receive()))
            }
        }
    }

    @Test
    fun wrongExpectedKeyIsRefusedBeforeMessage3() {
        val (client, server) = socketPair()
        val pending = respondAsync(server)
        val stranger = DeviceIdentity.generate().publicKey
        // The mismatch is detected from Bob's reply, so initiate throws before sending message 3.
        assertThrows(NoiseException::class.java) {
            SecureChannel.initiate(client.getInputStream(), client.getOutputStream(), alice, "rahasia".toByteArray(), stranger, client)
        }
        // Bob never gets message 3: his read ends with an I/O error instead of a channel.
        val failure = assertThrows(ExecutionException::class.java) { pending.get(10, TimeUnit.SECONDS) }
        assertTrue(failure.cause is IOException)
        // No channel was made on Bob's side, so his socket is closed by hand.
        server.close()
    }

    @Test
    fun tamperedFrameFailsToDecrypt() {
        val (client, server) = socketPair()
        val pending = respondAsync(server)
        val wire = FlipNextWrite(client.getOutputStream())
        // No expected key is passed, so any responder is accepted.
        SecureChannel.initiate(client.getInputStream(), wire, alice, ByteArray(0), closeable = client).use { a ->
            pending.get(10, TimeUnit.SECONDS).use { b ->
                wire.armed = true
                a.send("jangan diubah".toByteArray())
                // The altered frame fails its authentication check on receive.
                assertThrows(NoiseException::class.java) { b.receive() }
            }
        }
    }

    /** Membalik bit pada byte terakhir (bagian tag) dari tulisan berikutnya setelah [armed]. */
    private class FlipNextWrite(out: OutputStream) : FilterOutputStream(out) {
        @Volatile var armed = false

        override fun write(b: ByteArray, off: Int, len: Int) {
            // Works on a copy so the caller's buffer is never changed.
            val copy = b.copyOfRange(off, off + len)
            if (armed) {
                armed = false
                // XOR with 1 flips the lowest bit, e.g. 0x00 becomes 0x01.
                copy[len - 1] = (copy[len - 1].toInt() xor 1).toByte()
            }
            // Writes the whole block to the wrapped stream, bypassing FilterOutputStream's
            // byte-by-byte write.
            out.write(copy)
        }
    }
}
