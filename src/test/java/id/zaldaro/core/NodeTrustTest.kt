/*
 * Checks that trust and block lists persist through FileTrustStore. Each nodeOnFiles call builds a
 * new unstarted node over the same two JSON files in a temporary folder, so a later node sees only
 * what earlier ones wrote. The second test edits and breaks the files between nodes and expects
 * loading to drop the bad entries rather than fail.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.crypto.fingerprintOf
import java.io.File
import java.util.Base64
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class NodeTrustTest : NodeTest() {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, because TemporaryFolder's root exists only once the rule has run, after the
     * instance is built.
     */
    private val trustFile get() = File(tmp.root, "trusted.json")
    private val blockFile get() = File(tmp.root, "blocked.json")

    private fun nodeOnFiles() =
        node("N", trustStore = FileTrustStore(trustFile), blockStore = FileTrustStore(blockFile), start = false)

    /**
     * Names in list order, so assertions also check the order entries are kept in.
     */
    private fun ZaldaroNode.names() = trusted.value.map { it.name } to blocked.value.map { it.name }

    private fun key() = DeviceIdentity.generate().publicKey

    @Test
    fun trustAndBlockSurviveANewNode() {
        val (x, y, z) = listOf(key(), key(), key())
        nodeOnFiles().apply {
            trust(x, "X")
            trust(z, "Z")
            block(y, "Y")
        }
        nodeOnFiles().apply {
            assertEquals(listOf("X", "Z") to listOf("Y"), names())
            untrust(fingerprintOf(z))
            unblock(fingerprintOf(y))
        }
        assertEquals(listOf("X") to emptyList(), nodeOnFiles().names())
    }

    @Test
    fun editedOrDamagedStoreLoadsWithoutTheBadEntries() {
        val (x, y) = listOf(key(), key())
        nodeOnFiles().apply {
            trust(x, "X")
            trust(y, "Y")
        }
        // X's entry now carries another key under X's fingerprint.
        val b64 = Base64.getEncoder()
        // Swaps X's stored key for a fresh one, so X's fingerprint no longer matches its key; only
        // Y is expected to survive.
        trustFile.writeText(trustFile.readText().replace(b64.encodeToString(x), b64.encodeToString(key())))
        // Unparsable JSON is expected to load as an empty block list.
        blockFile.writeText("{not json")

        assertEquals(listOf("Y") to emptyList(), nodeOnFiles().names())
    }
}
