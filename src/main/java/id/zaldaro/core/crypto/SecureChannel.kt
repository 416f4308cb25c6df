package id.zaldaro.core.crypto

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Prologue handshake untuk protokol zaldaro/1. */
internal val PROLOGUE: ByteArray = "zaldaro/1".toByteArray()

/** Ukuran plaintext maksimum per frame — menjaga panjang frame muat dalam batas 65535. */
const val MAX_CHANNEL_PAYLOAD = 65535 - TAG_LEN

/**
 * Channel terenkripsi yang sudah tersambung (hasil handshake).
 *
 * Framing: setiap frame adalah panjang (2 byte big-endian) + ciphertext. Plaintext per frame dibatasi
 * [MAX_CHANNEL_PAYLOAD] byte.
 */
class SecureChannel private constructor(
    private val input: DataInputStream,
    private val output: DataOutputStream,
    private val sendCipher: CipherState,
    private val receiveCipher: CipherState,
    /** Kunci publik statis perangkat di sisi lain. */
    val remoteStatic: ByteArray,
    /** Payload yang dikirim pihak lain selama handshake. */
    val remoteHello: ByteArray,
    handshakeHash: ByteArray,
    private val closeable: Closeable?,
) : Closeable {

    /** Fingerprint dari kunci statis perangkat di sisi lain. */
    val remoteFingerprint: String = fingerprintOf(remoteStatic)

    /** Kode verifikasi per sesi, diturunkan dari hash handshake. */
    val verificationCode: String = verificationCodeOf(handshakeHash)

    private val sendLock = Any()
    private val receiveLock = Any()

    @Throws(NoiseException::class, IOException::class)
    fun send(plaintext: ByteArray) {
        // Handshake frames skip this check. Frame bodies are sent with a 2-byte length, and
        // writeShort keeps only the low 16 bits. This cap stops ciphertext lengths from wrapping
        // around.
        require(plaintext.size <= MAX_CHANNEL_PAYLOAD) { "Pesan terlalu besar" }
        // Encrypting and writing under one lock makes frames reach the stream in the order they
        // were encrypted. The receiver decrypts them in that order. A separate lock lets receive
        // run at the same time.
        synchronized(sendLock) {
            val frame = sendCipher.encryptWithAd(EMPTY, plaintext)
            writeFrame(output, frame)
        }
    }

    @Throws(NoiseException::class, IOException::class)
    fun receive(): ByteArray = synchronized(receiveLock) {
        val frame = readFrame(input)
        receiveCipher.decryptWithAd(EMPTY, frame)
    }

    override fun close() {
        // A flush failure is ignored so the transport is still closed.
        runCatching { output.flush() }
        closeable?.close()
    }

    companion object {
        private val EMPTY = ByteArray(0)

        /**
         * Inisiator melakukan handshake. Payload [hello] dikirim pada pesan handshake terakhir.
         *
         * [expectedRemoteKey] opsional — jika diisi (kunci statis perangkat tujuan yang didapat dari QR),
         * handshake ditolak bila kunci di sisi sana tidak cocok.
         */
        @Throws(NoiseException::class, IOException::class)
        fun initiate(
            input: InputStream,
            output: OutputStream,
            identity: DeviceIdentity,
            hello: ByteArray,
            expectedRemoteKey: ByteArray? = null,
            closeable: Closeable? = null,
        ): SecureChannel {
            // A stream that is already buffered is reused rather than wrapped twice. Because
            // writes are buffered, every frame must be flushed.
            val inStream = DataInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input, 8192))
            val outStream = DataOutputStream(if (output is BufferedOutputStream) output else BufferedOutputStream(output, 8192))

            val hs = HandshakeState(initiator = true, staticKeyPair = identity.keyPair, prologue = PROLOGUE)

            // Pesan 1
            writeFrame(outStream, hs.writeMessage())
            // Pesan 2, membawa hello dari pihak lain
            val remoteHello = hs.readMessage(readFrame(inStream))
            // The peer's static key is expected after message 2. If it is absent, this throws.
            val remoteStatic = hs.remoteStatic!!

            // Validasi kunci jika kunci yang diharapkan sudah diketahui via QR.
            if (expectedRemoteKey != null && !constantTimeEquals(expectedRemoteKey, remoteStatic)) {
                // The transport is closed before failing, so message 3 and our hello are never
                // sent to a mismatched key.
                closeable?.close()
                throw NoiseException("Kunci perangkat tujuan tidak cocok dengan QR, kemungkinan disadap")
            }

            // Pesan 3, membawa hello sendiri
            writeFrame(outStream, hs.writeMessage(hello))

            val (sendCipher, receiveCipher) = hs.split()
            return SecureChannel(inStream, outStream, sendCipher, receiveCipher, remoteStatic, remoteHello, hs.handshakeHash, closeable)
        }

        /** Penerima — kebalikan dari [initiate]. */
        @Throws(NoiseException::class, IOException::class)
        fun respond(
            input: InputStream,
            output: OutputStream,
            identity: DeviceIdentity,
            hello: ByteArray,
            closeable: Closeable? = null,
        ): SecureChannel {
            val inStream = DataInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input, 8192))
            val outStream = DataOutputStream(if (output is BufferedOutputStream) output else BufferedOutputStream(output, 8192))

            val hs = HandshakeState(initiator = false, staticKeyPair = identity.keyPair, prologue = PROLOGUE)

            // The responder reads message 1, answers with its hello in message 2, then takes the
            // peer's hello from message 3.
            hs.readMessage(readFrame(inStream))
            writeFrame(outStream, hs.writeMessage(hello))
            val remoteHello = hs.readMessage(readFrame(inStream))

            val (sendCipher, receiveCipher) = hs.split()
            return SecureChannel(inStream, outStream, sendCipher, receiveCipher, hs.remoteStatic!!, remoteHello, hs.handshakeHash, closeable)
        }

        private fun writeFrame(out: DataOutputStream, frame: ByteArray) {
            out.writeShort(frame.size)
            out.write(frame)
            out.flush()
        }

        private fun readFrame(input: DataInputStream): ByteArray {
            val len: Int = try {
                // The length is unsigned, 0..65535. Only an EOF at a frame boundary gets this
                // message. An EOF inside a body comes from readFully unchanged.
                input.readUnsignedShort()
            } catch (e: EOFException) {
                throw EOFException("Koneksi ditutup oleh perangkat lain")
            }
            val buf = ByteArray(len)
            input.readFully(buf)
            return buf
        }
    }
}
