package id.zaldaro.android

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.journeyapps.barcodescanner.CaptureActivity
import id.zaldaro.core.MemSource
import id.zaldaro.core.SendTarget
import id.zaldaro.core.TransferStatus
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.awaitOffer
import id.zaldaro.core.crypto.DeviceIdentity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Height only: a width over 320dp makes a text field in a dialog never idle (robolectric#8460).
@Config(qualifiers = "h2000dp")
class MainScreenTest {
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val relay = LocalRelay()
    @get:Rule(order = 2) val media = InMemoryMedia()
    @get:Rule(order = 3) val composeRule = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 4) val peers = PeerDevices()

    private val model get() = ViewModelProvider(composeRule.activity)[MainViewModel::class.java]

    private fun click(text: String) = composeRule.onNodeWithText(text).performClick()
    private fun dialogField() = composeRule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
    private fun linkField() = composeRule.onNode(hasSetTextAction())
    private fun fieldText() = linkField().fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    private fun shows(text: String) = composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(what: () -> Boolean) = composeRule.waitUntil(15_000) { what() }
    private fun nextForResult() = shadowOf(composeRule.activity).nextStartedActivityForResult

    @Test fun renameKeepsTheNameAcrossAStartAndTheNodeAnnouncesIt() {
        val old = model.deviceName.value
        click("Ganti")
        composeRule.onNodeWithText("Ganti nama").assertIsDisplayed()
        dialogField().performTextReplacement("x".repeat(41))
        dialogField().assert(hasText(old))
        dialogField().performTextReplacement("   ")
        composeRule.onNodeWithText("Simpan").assertIsNotEnabled()
        dialogField().performTextReplacement("Laptop Sari")
        click("Simpan")
        composeRule.onNodeWithText("Laptop Sari").assertIsDisplayed()

        // A new start: the old model (and its node) is cleared, a fresh one reads the saved name.
        val before = model
        composeRule.activity.viewModelStore.clear()
        composeRule.activityRule.scenario.recreate()
        assertTrue(model !== before)
        composeRule.onNodeWithText("Laptop Sari").assertIsDisplayed()
        assertEquals("Laptop Sari", model.node.value.pairingInfo().name)
    }

    @Test fun scannedLinkSendsPickedFilesToThatPeerAndACancelledScanShowsTheError() {
        val receiver = peers.peer("Tablet Budi")
        click("Pindai QR")
        val scan = nextForResult()
        assertEquals(CaptureActivity::class.java.name, scan.intent.component?.className)
        shadowOf(composeRule.activity).receiveResult(
            scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", receiver.pairingInfo().encode()),
        )
        composeRule.waitForIdle()
        val pick = nextForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val uris = listOf("a.txt", "b.txt").map { media.store.add(it, it.toByteArray()) }
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(composeRule.activity).receiveResult(pick.intent, Activity.RESULT_OK, picked)
        assertEquals(listOf("a.txt", "b.txt"), receiver.awaitOffer().offer.files.map { it.name })

        click("Pindai QR")
        shadowOf(composeRule.activity).receiveResult(nextForResult().intent, Activity.RESULT_CANCELED, null)
        composeRule.onNodeWithText("Bukan QR atau link Zaldaro").assertIsDisplayed()
    }

    @Test fun linkFieldTakesACodeOrALinkAndKeepsOtherText() {
        linkField().performTextReplacement("halo")
        click("Kirim")
        composeRule.onNodeWithText("Bukan QR atau link Zaldaro").assertIsDisplayed()
        assertEquals("halo", fieldText())
        click("OK")

        lateinit var pick: Intent
        for (input in listOf(peers.peer("Tablet Budi").pairingInfo().encode(), "k7m4q")) {
            linkField().performTextReplacement(input)
            click("Kirim")
            pick = nextForResult().intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
            assertEquals("", fieldText())
        }
        // Nobody made that code: the relay's answer shows in the error dialog.
        shadowOf(composeRule.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(media.store.add("a.txt", byteArrayOf(1))))
        waitFor { shows("Gagal") }
        composeRule.onNodeWithText("Kode tidak ditemukan atau sudah kedaluwarsa. Minta kode baru ke penerima.").assertIsDisplayed()
    }

    @Test fun myQrShowsTheImageAndShareLinkSendsThePairingLink() {
        click("QR saya")
        composeRule.onNodeWithContentDescription("QR pairing").assertIsDisplayed()
        click("Tutup")

        click("Bagikan link")
        val chooser = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(model.node.value.pairingInfo().encode()))
    }

    @Test fun relayCardShortCodeAndRelaySettings() {
        val online = "Online. Bagikan link atau kode ke perangkat pengirim."
        waitFor { shows(online) }

        click("Buat kode")
        waitFor { model.shortCode.value != null }
        composeRule.onNodeWithText(model.shortCode.value!!.code.chunked(1).joinToString(" ")).assertIsDisplayed()
        composeRule.onNodeWithText("Buat kode baru").assertIsDisplayed()
        click("Selesai")

        click("Atur server internet")
        dialogField().performTextReplacement("ftp://relay")
        composeRule.onNodeWithText("Simpan").assertIsNotEnabled()
        dialogField().performTextReplacement("")
        click("Simpan")
        waitFor { shows("Belum diatur. Isi alamat server relay untuk menerima dari mana saja.") }
        assertNull(model.node.value.relayUrl)

        click("Atur server internet")
        dialogField().performTextReplacement(relay.url + "/")
        composeRule.onNodeWithText("Simpan").assertIsEnabled()
        click("Simpan")
        waitFor { model.node.value.relayUrl == relay.url && shows(online) }
    }

    @Test fun devicesDialogUntrustsAndUnblocks() {
        model.node.value.trust(DeviceIdentity.generate().publicKey, "Tablet Ani")
        model.node.value.block(DeviceIdentity.generate().publicKey, "Penipu")
        waitFor { shows("Perangkat tepercaya (1) · diblokir (1)") }
        click("Perangkat tepercaya (1) · diblokir (1)")
        composeRule.onNodeWithText("Tablet Ani").assertIsDisplayed()
        click("Hapus")
        waitFor { !shows("Tablet Ani") }
        assertTrue(model.node.value.trusted.value.isEmpty())
        composeRule.onNodeWithText("Penipu").assertIsDisplayed()
        click("Buka blokir")
        waitFor { !shows("Penipu") && shows("Perangkat tepercaya (0)") }
        assertTrue(model.node.value.blocked.value.isEmpty())
    }

    @Test fun clearRemovesFinishedTransfers() {
        val receiver = peers.peer("Tablet Budi")
        val node = model.node.value
        node.send(SendTarget(receiver.deviceName, listOf("127.0.0.1"), receiver.port), listOf(MemSource("c.txt", ByteArray(10))))
        receiver.awaitOffer().reject()
        waitFor { node.transfers.value.single().status == TransferStatus.Rejected && shows("Bersihkan") }
        click("Bersihkan")
        waitFor { !shows("Transfer") }
        assertTrue(node.transfers.value.isEmpty())
    }

    @Test fun failureShowsTheErrorDialogUntilOk() {
        composeRule.runOnUiThread {
            model.chooseTarget(SendTarget("Tablet Budi", listOf("127.0.0.1"), 9))
            model.sendFiles(listOf(Uri.fromFile(File(composeRule.activity.cacheDir, "hilang.txt"))))
        }
        waitFor { shows("Gagal") }
        click("OK")
        waitFor { !shows("Gagal") }
        assertNull(model.error.value)
    }
}

