/*
 * Drives MainActivity's no-Wi-Fi screen under Robolectric against a second device built inside the
 * test: a ZaldaroNode with discovery off, paired with its own NearbyTransport on the test's scope.
 * The ordered rules prepare Bluetooth support, a fresh view-model factory, an empty relay setting
 * and an in-memory media store before the compose rule launches the activity. startBoth turns
 * nearby on here, then starts the other transport and waits for it to appear as a peer. The tests
 * then check the peer row, sending two picked files that land in the other node's MemSinks,
 * stopping, and a refused permission request.
 */
package id.zaldaro.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import id.zaldaro.core.MemSinks
import id.zaldaro.core.TransferStatus
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.randomBytes
import kotlin.test.assertContentEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Nearby (no Wi-Fi) on the in-process stand-in radio: a second device lives in the test. */
@RunWith(AndroidJUnit4::class)
class NearbyTest {
    /**
     * The application context is shared by the rule below and by the second device's transport.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Before the launch: a device with Bluetooth, and a fresh view-model factory. */
    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        // Order 0 runs before the compose rule (order 3) launches the activity, so the feature
        // flag and the reset factory are in place when MainViewModel is first built.
        override fun before() {
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
            resetViewModelFactory()
        }
    }

    @get:Rule(order = 1) val lanOnly = LanOnly()
    @get:Rule(order = 2) val media = InMemoryMedia()

    /**
     * Order 3 makes the launch come after every preparing rule above.
     */
    @get:Rule(order = 3)
    val compose = createAndroidComposeRule<MainActivity>()

    /** The second device: its own node (no LAN discovery) and its own nearby transport. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Collects what the second device receives; the send test reads it back by file name.
     */
    private val sinks = MemSinks()
    /**
     * Lazy, so the refused-permission test, which never calls startBoth, never builds this node;
     * port 0 lets the system pick a free port.
     */
    private val otherNode by lazy {
        ZaldaroNode(DeviceIdentity.generate(), "Tablet Dua", "android", sinks, scope, preferredPort = 0, enableDiscovery = false)
    }
    private val other by lazy { NearbyTransport(app, { otherNode }, scope) }

    /**
     * Cancelling the scope ends the second device's coroutines after each test.
     */
    @After
    fun stopTheOther() = scope.cancel()

    /**
     * Looked up on every access from the activity's provider, so this is the same instance the
     * screen uses.
     */
    private val model get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val nearby get() = model.nearby

    /** Nearby's callbacks run on the main looper, so it is turned while waiting. */
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        what()
    }

    /**
     * Scrolls the list until the text is there, so a row outside the visible part is brought in
     * before the click.
     */
    private fun tapOnList(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /** Grants the permissions, turns nearby on here, and starts the second device. */
    private fun startBoth() {
        // Granting first means tapping "Aktifkan" starts nearby directly instead of asking for
        // permissions.
        shadowOf(app).grantPermissions(*nearbyPermissions())
        tapOnList("Aktifkan")
        waitFor { nearby.running.value }
        // The second device starts only after this one runs, using its node's fingerprint.
        other.start("Tablet Dua", otherNode.fingerprint)
        waitFor { nearby.peers.value.any { it.name == "Tablet Dua" } }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Tablet Dua"))
    }

    @Test
    fun startedNearbyShowsTheOtherDevice() {
        startBoth()
        compose.onNodeWithText("Tablet Dua").assertExists()
        compose.onNodeWithText("Tanpa Wi-Fi").assertExists()
    }

    @Test
    fun tappingTheRowSendsTwoFiles() {
        startBoth()
        // One 200,000-byte random file and one 4-byte text file.
        val files = listOf("satu.bin" to randomBytes(200_000), "dua.txt" to "halo".toByteArray())
        // Stored as content URIs, the form a document picker hands back.
        val uris = files.map { (name, bytes) -> media.store.add(name, bytes) }
        tapOnList("Tablet Dua")
        // Tapping the row launched the picker for a result; its intent is needed to deliver the
        // answer.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        val result = Intent().apply {
            // Two items in ClipData are what a multi-select picker returns.
            clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        }
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        // The other node does not accept on its own, so the test accepts its first pending offer.
        waitFor { otherNode.pendingOffers.value.isNotEmpty() }
        otherNode.pendingOffers.value.first().accept()
        // Contents are compared only after both names have bytes in the sinks.
        waitFor { files.all { sinks.bytesOf(it.first) != null } }
        files.forEach { (name, bytes) -> assertContentEquals(bytes, sinks.bytesOf(name)) }
        // The app's own transfer list must also reach Completed, and its row mentions the no-Wi-Fi
        // path.
        waitFor { model.node.value.transfers.value.any { it.status == TransferStatus.Completed } }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("tanpa Wi-Fi", substring = true))
        compose.onNodeWithText("tanpa Wi-Fi", substring = true).assertExists()
    }

    @Test
    fun stoppingEmptiesTheList() {
        startBoth()
        tapOnList("Matikan")
        // Stopping must both end running and clear the peer list.
        waitFor { !nearby.running.value && nearby.peers.value.isEmpty() }
        compose.onNodeWithText("Tablet Dua").assertDoesNotExist()
    }

    @Test
    fun refusedPermissionShowsTheRefusal() {
        tapOnList("Aktifkan")
        // Permissions were not granted, so the tap made the activity request them.
        val request = shadowOf(compose.activity).lastRequestedPermission
        // One DENIED entry per requested permission, matching the array length.
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        // Delivers the refusal to the activity the way the system would.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("ditolak", substring = true))
        compose.onNodeWithText("ditolak", substring = true).assertExists()
        assertFalse(nearby.running.value)
    }

    private companion object {
        /**
         * The permissions granted in startBoth: the three Bluetooth ones, nearby Wi-Fi devices,
         * and both location permissions.
         */
        fun nearbyPermissions() = arrayOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        )
    }
}
