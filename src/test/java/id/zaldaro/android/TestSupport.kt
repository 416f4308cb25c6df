package id.zaldaro.android

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import id.zaldaro.core.MemSinks
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.crypto.DeviceIdentity
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.robolectric.Robolectric
import stubs.relay.RelayStandIn
import org.junit.rules.ExternalResource

/**
 * AndroidViewModelFactory keeps the first Application in a static `_instance`: a ViewModel built
 * later in the same JVM would get a stale Application (other files and preferences). Call this
 * before each launch of MainActivity.
 */
fun resetViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
}

/** The same as a rule, to run before the compose rule launches: `@get:Rule(order = 0) val fresh = FreshViewModelFactory()`. */
class FreshViewModelFactory : ExternalResource() {
    override fun before() = resetViewModelFactory()
}

private fun setRelayUrl(url: String) {
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("zaldaro", Context.MODE_PRIVATE)
        .edit().putString("relay_url", url).commit()
}

/** The app without a relay (LAN only), set before the launch. */
class LanOnly : ExternalResource() {
    override fun before() = setRelayUrl("")
}

/** Starts the relay stand-in on 127.0.0.1 and points the app's relay setting at it, before the launch. */
class LocalRelay : ExternalResource() {
    private val relay = RelayStandIn()
    lateinit var url: String

    override fun before() {
        url = relay.start("127.0.0.1", 0)
        setRelayUrl(url)
    }

    override fun after() = relay.close()
}

/** MediaStore for the test: each row a file in a temporary folder, with the values it was given. */
class TestMediaStore : ContentProvider() {
    private val dir: File = Files.createTempDirectory("media").toFile()
    val rows = ConcurrentHashMap<Long, ContentValues>()

    private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = synchronized(rows) { rows.size + 1L }.also { rows[it] = ContentValues(values ?: ContentValues()) }
        File(dir, "$id").createNewFile()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf(rows[ContentUris.parseId(uri)]?.getAsString(OpenableColumns.DISPLAY_NAME), file(uri).length()))
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        rows[ContentUris.parseId(uri)]?.putAll(values ?: return 0)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    /** A file to pick, as the document picker would hand it over. */
    fun add(name: String, bytes: ByteArray): Uri =
        insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply { put(OpenableColumns.DISPLAY_NAME, name) })
            .also { file(it).writeBytes(bytes) }
}

/** Registers [TestMediaStore] as the media provider before the launch. */
class InMemoryMedia : ExternalResource() {
    lateinit var store: TestMediaStore

    override fun before() {
        store = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
    }
}

/** Other devices in this JVM: plain nodes on 127.0.0.1 (no discovery), stopped after the test. */
class PeerDevices : ExternalResource() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val nodes = mutableListOf<ZaldaroNode>()

    fun peer(name: String) =
        ZaldaroNode(DeviceIdentity.generate(), name, "test", MemSinks(), scope, preferredPort = 0, enableDiscovery = false)
            .also { it.start(); nodes += it }

    override fun after() {
        nodes.forEach { it.stop() }
        scope.cancel()
    }
}
