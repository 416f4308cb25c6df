/*
 * Runs MainActivity on a tall screen against peer nodes from PeerDevices that talk to the app's
 * node over 127.0.0.1. The ordered rules reset the view-model factory, set LAN-only, install the
 * media store and launch the activity, while peers come last so their cleanup runs first. Peers
 * send offers that the tests accept, reject, block or report through the screen, and one test
 * sends from the app to a peer and cancels. Results are checked on both sides: transfer statuses,
 * saved MediaStore rows, trusted and blocked lists, and the intents the activity starts.
 */
package id.zaldaro.android

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import id.zaldaro.core.Direction
import id.zaldaro.core.MemSource
import id.zaldaro.core.SendTarget
import id.zaldaro.core.TransferStatus
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.await
import id.zaldaro.core.awaitOffer
import id.zaldaro.core.awaitStatus
import id.zaldaro.core.formatBytes
import id.zaldaro.core.randomBytes
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app receives from (and sends to) another device: a plain node in the same JVM on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ReceiveTest {
    /**
     * Order 0, so MainViewModel gets this test's Application instead of one kept from an earlier
     * test.
     */
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val lanOnly = LanOnly()
    @get:Rule(order = 2) val media = InMemoryMedia()
    @get:Rule(order = 3) val composeRule = createAndroidComposeRule<MainActivity>()
    /**
     * As the innermost rule its after() runs first, stopping peer nodes before the activity goes
     * away.
     */
    @get:Rule(order = 4) val peers = PeerDevices()

    private val model get() = ViewModelProvider(composeRule.activity)[MainViewModel::class.java]
    /**
     * Re-read on each access, since model.node is a state value.
     */
    private val app get() = model.node.value

    /**
     * Waits until the app's node has a bound port, then returns the transfer id used by
     * awaitStatus.
     */
    private fun sendToApp(from: ZaldaroNode, vararg files: MemSource): String {
        await { app.port > 0 }
        return from.send(SendTarget("HP", listOf("127.0.0.1"), app.port), files.toList())
    }

    /**
     * Substring match, polled for up to 10 seconds.
     */
    private fun waitForText(text: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun acceptedFilesAreSavedUnderDownloadsAndSenderTrusted() {
        val sender = peers.peer("Budi")
        // The second name starts with "../"; the offer lists it as sent, while the saved row below
        // keeps only "catatan.txt".
        val files = arrayOf(MemSource("foto.jpg", randomBytes(5_000)), MemSource("../catatan.txt", "halo".toByteArray()))
        val sent = sendToApp(sender, *files)

        waitForText("Budi ingin mengirim 2 file")
        composeRule.onNodeWithText("• foto.jpg", substring = true).assertExists()
        composeRule.onNodeWithText("• ../catatan.txt", substring = true).assertExists()
        // The total is 5,000 + 4 = 5,004 bytes, formatted the way the app formats it.
        composeRule.onNodeWithText("Total ${formatBytes(5_004)}").assertExists()
        // The sender's code for its single transfer must show on the receiving screen.
        val code = sender.transfers.value.single().verificationCode!!
        composeRule.onNodeWithText(code).assertExists()
        // The only toggleable node; after accepting, the sender appears in the trusted list
        // checked below.
        composeRule.onNode(isToggleable()).performClick()
        composeRule.onNodeWithText("Terima").performClick()

        sender.awaitStatus(sent, TransferStatus.Completed)
        waitForText("Tersimpan di Download/Zaldaro")
        // Saved locations are content URIs, paired in order with the sent files and read back
        // through the resolver.
        val saved = app.transfers.value.single { it.direction == Direction.Receive }
        saved.locations.zip(files).forEach { (location, file) ->
            assertContentEquals(file.bytes, composeRule.activity.contentResolver.openInputStream(Uri.parse(location))!!.readBytes())
        }
        val rows = media.store.rows.values
        assertEquals(listOf("foto.jpg", "catatan.txt"), rows.map { it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        // Every row sits under Download/Zaldaro with IS_PENDING cleared to 0 after writing.
        assertTrue(rows.all { it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) == "Download/Zaldaro" && it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 })
        assertEquals(listOf(sender.fingerprint), app.trusted.value.map { it.fingerprint })

        // The first "Buka" opens the first saved file as an ACTION_VIEW intent on its location.
        composeRule.onAllNodesWithText("Buka")[0].performClick()
        val view = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(saved.locations[0], view.data.toString())
    }

    @Test
    fun rejectedAndBlockedSendersEndRejectedAndBlockedOnesAreNotAskedAgain() {
        val first = peers.peer("Ani")
        val rejected = sendToApp(first, MemSource("a.txt", "a".toByteArray()))
        waitForText("Ani ingin mengirim 1 file")
        composeRule.onNodeWithText("Tolak").performClick()
        first.awaitStatus(rejected, TransferStatus.Rejected)
        waitForText("Ditolak")

        val second = peers.peer("Cici")
        val blocked = sendToApp(second, MemSource("b.txt", "b".toByteArray()))
        waitForText("Cici ingin mengirim 1 file")
        // Blocking also rejects this offer and records the sender's fingerprint.
        composeRule.onNodeWithText("Blokir pengirim").performClick()
        second.awaitStatus(blocked, TransferStatus.Rejected)
        assertEquals(listOf(second.fingerprint), app.blocked.value.map { it.fingerprint })

        // A third offer from the blocked sender is rejected without a prompt, so the app still
        // lists two transfers.
        val again = sendToApp(second, MemSource("c.txt", "c".toByteArray()))
        second.awaitStatus(again, TransferStatus.Rejected)
        assertEquals(2, app.transfers.value.size, "the refused offer never reached the screen")
    }

    @Test
    fun reportOpensMailDraftNamingSenderAndFiles() {
        sendToApp(peers.peer("Dedi"), MemSource("iklan.apk", randomBytes(10)))
        waitForText("Dedi ingin mengirim 1 file")
        composeRule.onNodeWithText("Laporkan").performClick()
        val mail = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Decoded, so the checks match text the mailto URI percent-encodes.
        val draft = Uri.decode(mail.dataString)
        assertTrue(draft.startsWith("mailto:") && "Pengirim: Dedi" in draft && "iklan.apk" in draft, draft)
    }

    @Test
    fun senderRowShowsCodeWhileReceiverDecidesAndCancels() {
        val receiver = peers.peer("Eka")
        // The other direction: the app sends a media-store file to peer Eka.
        model.chooseTarget(SendTarget("Eka", listOf("127.0.0.1"), receiver.port))
        model.sendFiles(listOf(media.store.add("kirim.txt", randomBytes(100))))
        // The peer holds the offer undecided while the app's row must show its code.
        val offer = receiver.awaitOffer()
        waitForText(offer.offer.verificationCode)
        // Cancelling from the app leaves its single transfer Cancelled.
        composeRule.onNodeWithText("Batalkan").performClick()
        waitForText("Dibatalkan")
        assertEquals(TransferStatus.Cancelled, app.transfers.value.single().status)
    }
}
