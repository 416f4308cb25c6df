package id.zaldaro.core.crypto

import java.security.GeneralSecurityException

/**
 * Handshake Noise XX (Noise_XX_25519_ChaChaPoly_SHA256):
 * ```
 * -> e
 * <- e, ee, s, es
 * -> s, se
 * ```
 * Inisiator menulis pesan 1 dan 3, responder menulis pesan 2.
 */
class HandshakeState(
    private val initiator: Boolean,
    private val staticKeyPair: KeyPair,
    prologue: ByteArray,
) {
    private enum class Token { E, S, EE, ES, SE }

    private val symmetric = SymmetricState(PROTOCOL_NAME)
    private var ephemeral: KeyPair? = null
    private var remoteEphemeral: ByteArray? = null
    private var step = 0

    /** Kunci statis pihak lain; ada setelah pesan yang membawa token s. */
    var remoteStatic: ByteArray? = null
        private set

    /** Hash transcript; setelah handshake selesai nilainya sama di kedua sisi. */
    val handshakeHash: ByteArray get() = symmetric.hash.copyOf()

    init {
        symmetric.mixHash(prologue)
    }

    @Throws(NoiseException::class)
    fun writeMessage(payload: ByteArray = ByteArray(0)): ByteArray {
        check(step < PATTERNS.size && isMyTurn()) { "Bukan giliran menulis pesan handshake" }
        var out = ByteArray(0)
        for (token in PATTERNS[step]) {
            when (token) {
                Token.E -> {
                    val e = KeyPair.generate()
                    ephemeral = e
                    symmetric.mixHash(e.publicKey)
                    out += e.publicKey
                }
                Token.S -> out += symmetric.encryptAndHash(staticKeyPair.publicKey)
                else -> mixDh(token)
            }
        }
        out += symmetric.encryptAndHash(payload)
        require(out.size <= MAX_MESSAGE) { "Pesan handshake terlalu besar" }
        step++
        return out
    }

    /** Membaca satu pesan handshake dan mengembalikan payload-nya. */
    @Throws(NoiseException::class)
    fun readMessage(message: ByteArray): ByteArray {
        check(step < PATTERNS.size && !isMyTurn()) { "Bukan giliran membaca pesan handshake" }
        var pos = 0
        fun take(n: Int): ByteArray {
            if (message.size - pos < n) throw NoiseException("Pesan handshake terlalu pendek")
            return message.copyOfRange(pos, pos + n).also { pos += n }
        }
        for (token in PATTERNS[step]) {
            when (token) {
                Token.E -> take(KEY_LEN).also {
                    remoteEphemeral = it
                    symmetric.mixHash(it)
                }
                // In XX every s comes after ee, so it is always encrypted (key + tag).
                Token.S -> remoteStatic = symmetric.decryptAndHash(take(KEY_LEN + TAG_LEN))
                else -> mixDh(token)
            }
        }
        val payload = symmetric.decryptAndHash(message.copyOfRange(pos, message.size))
        step++
        return payload
    }

    /** Kunci transport untuk sisi ini: (kirim, terima). */
    fun split(): Pair<CipherState, CipherState> {
        check(step == PATTERNS.size) { "Handshake belum selesai" }
        val (first, second) = symmetric.split()
        return if (initiator) first to second else second to first
    }

    private fun isMyTurn(): Boolean = (step % 2 == 0) == initiator

    private fun mixDh(token: Token) {
        val e = ephemeral!!
        val (local, remote) = when (token) {
            Token.EE -> e to remoteEphemeral!!
            Token.ES -> if (initiator) e to remoteStatic!! else staticKeyPair to remoteEphemeral!!
            Token.SE -> if (initiator) staticKeyPair to remoteEphemeral!! else e to remoteStatic!!
            else -> error("Bukan token DH: $token")
        }
        val shared = try {
            dh(local, remote)
        } catch (e: GeneralSecurityException) {
            throw NoiseException("Kunci dari pihak lain tidak valid", e)
        }
        symmetric.mixKey(shared)
    }

    private companion object {
        const val PROTOCOL_NAME = "Noise_XX_25519_ChaChaPoly_SHA256"
        const val MAX_MESSAGE = 65535
        val PATTERNS = listOf(
            listOf(Token.E),
            listOf(Token.E, Token.EE, Token.S, Token.ES),
            listOf(Token.S, Token.SE),
        )
    }
}
