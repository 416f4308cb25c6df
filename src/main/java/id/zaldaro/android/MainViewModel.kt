/*
 * Holds the app's Android state and runs the lifecycle of a ZaldaroNode. The node is built from
 * the identity returned by KeystoreIdentityStore, the saved preferences, and file-backed trust and
 * block stores. It is started on the IO dispatcher at construction and replaced whenever the relay
 * address changes. Sending takes two steps: chooseTarget, chooseCode or chooseNearbyTarget records
 * one pending destination, then sendFiles takes it and clears it. The multicast lock is acquired
 * in init and released in onCleared, which also stops nearby and the current node.
 */
package id.zaldaro.android

import android.app.Application
import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.FileTrustStore
import id.zaldaro.core.SendTarget
import id.zaldaro.core.ShortCode
import id.zaldaro.core.discovery.PairingInfo

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State aplikasi + pemilik siklus hidup [ZaldaroNode].
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("zaldaro", Context.MODE_PRIVATE)
    /**
     * The name falls back in order: a non-blank saved name, then the system device-name setting,
     * then Build.MODEL. A saved blank string counts as unset.
     */
    private val _deviceName = MutableStateFlow(
        prefs.getString(KEY_NAME, null)?.takeIf { it.isNotBlank() }
            ?: Settings.Global.getString(app.contentResolver, Settings.Global.DEVICE_NAME)
            ?: Build.MODEL,
    )
    val deviceName = _deviceName.asStateFlow()

    private val identity = KeystoreIdentityStore(app).loadOrCreate()
    /**
     * Property initializers run in declaration order, so prefs, _deviceName and identity must
     * already be set here when createNode reads them.
     */
    private val _node = MutableStateFlow(createNode())
    val node = _node.asStateFlow()
    /**
     * Not reference-counted, so the single release in onCleared undoes the acquire in init.
     */
    private val multicastLock: WifiManager.MulticastLock =
        (app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createMulticastLock("zaldaro-discovery")
            .apply { setReferenceCounted(false) }
    /**
     * The node is passed as a lambda, so NearbyTransport always reads the current node, even after
     * a relay restart replaces it.
     */
    val nearby = NearbyTransport(app, { _node.value }, viewModelScope)

    private val _shortCode = MutableStateFlow<ShortCode?>(null)
    val shortCode = _shortCode.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    /**
     * Each choose call sets one of these three and clears the other two. sendFiles reads all three
     * and then clears them.
     */
    private var pendingTarget: SendTarget? = null
    private var pendingCode: String? = null
    private var pendingNearby: NearbyPeer? = null

    /**
     * Serializes relay restarts so that they never overlap.
     */
    private val relayRestart = Mutex()

    init {
        multicastLock.acquire()
        startNode(_node.value)
    }

    /** Alamat relay yang tersimpan; null berarti mode LAN-only. */
    val relayUrl: String?
        get() = prefs.getString(KEY_RELAY, "https://relay.example")?.takeIf { it.isNotBlank() }

    private fun createNode(): ZaldaroNode = ZaldaroNode(
        identity = identity,
        deviceName = _deviceName.value,
        platform = "android",
        sinkFactory = DownloadsSinks(getApplication<Application>().contentResolver),
        scope = viewModelScope,
        relayUrl = relayUrl,
        // Kepercayaan dan blokir disimpan di file agar bertahan lintas restart.
        trustStore = FileTrustStore(File(getApplication<Application>().filesDir, "trusted.json")),
        blockStore = FileTrustStore(File(getApplication<Application>().filesDir, "blocked.json")),
    )

    private fun startNode(node: ZaldaroNode) {
        viewModelScope.launch(Dispatchers.IO) { node.start() }
    }

    /** Ganti relay: restart node supaya mengikuti alamat baru. */
    fun setRelayUrl(url: String?) {
        prefs.edit().putString(KEY_RELAY, url?.trim()?.trimEnd('/').orEmpty()).apply()
        // Until next.start() returns, _node still holds the old, already stopped node. Restarts
        // take turns, so each one stops the node that the one before it started.
        viewModelScope.launch(Dispatchers.IO) {
            relayRestart.withLock {
                val old = _node.value
                old.stop()
                val next = createNode()
                next.start()
                _node.value = next
            }
        }
    }

    fun rename(name: String) {
        val current = _node.value
        // The name is read back from the node after assignment, so the flow and preferences store
        // whatever the node kept.
        current.deviceName = name
        _deviceName.value = current.deviceName
        prefs.edit().putString(KEY_NAME, current.deviceName).apply()
        // Nearby yang sedang jalan dimulai ulang agar memakai nama baru.
        if (nearby.running.value) {
            nearby.stop()
            startNearby()
        }
    }

    /**
     * Uses the fingerprint of whichever node is current at the moment of the call.
     */
    fun startNearby() = nearby.start(_deviceName.value, _node.value.fingerprint)

    fun stopNearby() = nearby.stop()

    fun chooseNearbyTarget(peer: NearbyPeer) {
        pendingTarget = null
        pendingCode = null
        pendingNearby = peer
    }

    /** Dipanggil UI sebelum file picker dibuka — target menunggu uris dari picker. */
    fun chooseTarget(target: SendTarget) {
        pendingCode = null
        pendingNearby = null
        pendingTarget = target
    }

    fun chooseCode(code: String) {
        pendingTarget = null
        pendingNearby = null
        pendingCode = code
    }

    fun createShortCode() {
        // The node is captured before launching, so the code comes from this node even if a
        // restart swaps _node. Any failure message goes to error.
        val current = _node.value
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { current.createShortCode() }
                .onSuccess { _shortCode.value = it }
                .onFailure { _error.value = it.message }
        }
    }

    fun dismissShortCode() { _shortCode.value = null }

    /** Hasil baca QR/link → target siap kirim. */
    fun targetFromLink(text: String?): SendTarget? {
        // Null text or an undecodable string gives null. The error is set and no target is
        // returned.
        val info = text?.let(PairingInfo::decode)
        if (info == null) _error.value = "Bukan QR atau link Zaldaro"
        return info?.let(SendTarget::from)
    }

    fun sendFiles(uris: List<Uri>) {
        // The choice is taken and cleared before any check, so an empty list or a failed send
        // still discards it. Sending again needs a new choose call.
        val target = pendingTarget; val nearbyTarget = pendingNearby; val shortCode = pendingCode
        pendingTarget = null; pendingNearby = null; pendingCode = null
        // && binds tighter than ||, so this returns when uris is empty or when no destination was
        // chosen.
        if (uris.isEmpty() || target == null && nearbyTarget == null && shortCode == null) return
        val resolver = getApplication<Application>().contentResolver
        val current = _node.value
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                uris.map { UriFileSource(resolver, it) }
            }.mapCatching { files ->
                when {
                    target != null -> current.send(target, files)
                    shortCode != null -> {
                        // The code is resolved through the node first. A resolve or send failure
                        // is caught by mapCatching and ends in error.
                        val resolved = current.resolveShortCode(shortCode)
                        current.send(resolved, files)
                    }
                    // expectedKey is the trusted device's public key for the fingerprint. It is
                    // null when the fingerprint is missing or the device is not trusted. The
                    // connection comes from the lambda.
                    nearbyTarget != null -> current.sendVia(
                        name = nearbyTarget.name,
                        expectedKey = nearbyTarget.fingerprint
                            ?.let(current::trustedDevice)
                            ?.publicKeyBytes,
                        files = files,
                    ) {
                        // Reads the device name when connecting, not when sendFiles was called.
                        nearby.connect(nearbyTarget, _deviceName.value)
                    }
                }
            }.onFailure { _error.value = it.message }
        }
    }

    fun dismissError() { _error.value = null }

    /**
     * Stops nearby, then the current node, then releases the lock taken in init.
     */
    override fun onCleared() {
        nearby.stop()
        _node.value.stop()
        multicastLock.release()
    }

    private companion object {
        const val KEY_NAME = "device_name"
        const val KEY_RELAY = "relay_url"
    }
}
