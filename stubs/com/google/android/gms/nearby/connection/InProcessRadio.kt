// In-process stand-in for Google Play services' Nearby Connections API (not Google's code).
// One radio inside this process: every ConnectionsClient is a device; advertisers are found by
// discoverers of the same service id; a connection is made when both sides accept it; a stream
// payload's bytes are pumped on a thread of their own into a pipe the receiver reads. Like the
// real API, every callback is delivered on the main Looper (posted, never run inline).
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlin.concurrent.thread

/** The registry of devices; its monitor guards the state of every client. */
internal object InProcessRadio {
    private val clients = mutableListOf<InProcessClient>()
    private var lastId = 0

    fun newClient(): ConnectionsClient = synchronized(this) {
        InProcessClient("EP%03d".format(++lastId)).also { clients += it }
    }

    fun others(of: InProcessClient) = clients.filter { it !== of }

    fun post(callback: () -> Unit) {
        Handler(Looper.getMainLooper()).post(callback)
    }
}

internal class InProcessClient(val id: String) : ConnectionsClient {
    private class Ad(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)

    private class Scan(val serviceId: String, val callback: EndpointDiscoveryCallback)

    /** This device's end of a connection. */
    private class Side(val lifecycle: ConnectionLifecycleCallback) {
        lateinit var other: Side
        var payloads: PayloadCallback? = null
        var connected = false
        val pumps = mutableListOf<Thread>()
    }

    private var ad: Ad? = null
    private var scan: Scan? = null
    private val sides = HashMap<String, Side>()

    private fun done(): Task<Void> = Tasks.forResult(null)

    /**
     * Every failure here is an IOException carrying only a message, unlike the Play services API,
     * whose tasks fail with an ApiException holding a status code such as already advertising or
     * endpoint unknown.
     */
    private fun failed(why: String): Task<Void> = Tasks.forException(IOException(why))

    override fun startAdvertising(
        name: String,
        serviceId: String,
        callback: ConnectionLifecycleCallback,
        options: AdvertisingOptions,
    ): Task<Void> = synchronized(InProcessRadio) {
        if (ad != null) return failed("already advertising")
        ad = Ad(name, serviceId, callback)
        for (c in InProcessRadio.others(this)) {
            val s = c.scan?.takeIf { it.serviceId == serviceId } ?: continue
            InProcessRadio.post { s.callback.onEndpointFound(id, DiscoveredEndpointInfo(name)) }
        }
        done()
    }

    override fun startDiscovery(
        serviceId: String,
        callback: EndpointDiscoveryCallback,
        options: DiscoveryOptions,
    ): Task<Void> = synchronized(InProcessRadio) {
        if (scan != null) return failed("already discovering")
        scan = Scan(serviceId, callback)
        for (c in InProcessRadio.others(this)) {
            val a = c.ad?.takeIf { it.serviceId == serviceId } ?: continue
            InProcessRadio.post { callback.onEndpointFound(c.id, DiscoveredEndpointInfo(a.name)) }
        }
        done()
    }

    override fun requestConnection(
        name: String,
        endpointId: String,
        callback: ConnectionLifecycleCallback,
    ): Task<Void> = synchronized(InProcessRadio) {
        val target = InProcessRadio.others(this).firstOrNull { it.id == endpointId }
        val targetAd = target?.ad ?: return failed("endpoint $endpointId not found")
        if (endpointId in sides) return failed("already connected to $endpointId")
        val mine = Side(callback)
        val theirs = Side(targetAd.callback)
        mine.other = theirs
        theirs.other = mine
        sides[endpointId] = mine
        target.sides[id] = theirs
        InProcessRadio.post { callback.onConnectionInitiated(endpointId, ConnectionInfo(isIncomingConnection = false)) }
        InProcessRadio.post { targetAd.callback.onConnectionInitiated(id, ConnectionInfo(isIncomingConnection = true)) }
        done()
    }

    override fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> =
        synchronized(InProcessRadio) {
            val side = sides[endpointId] ?: return failed("no connection with $endpointId")
            side.payloads = callback
            val other = side.other
            // Connected once both sides have accepted.
            if (other.payloads != null && !side.connected) {
                side.connected = true
                other.connected = true
                InProcessRadio.post { side.lifecycle.onConnectionResult(endpointId, ConnectionResolution(Status.RESULT_SUCCESS)) }
                InProcessRadio.post { other.lifecycle.onConnectionResult(id, ConnectionResolution(Status.RESULT_SUCCESS)) }
            }
            done()
        }

    override fun sendPayload(endpointId: String, payload: Payload): Task<Void> = synchronized(InProcessRadio) {
        val side = sides[endpointId]?.takeIf { it.connected } ?: return failed("not connected to $endpointId")
        // Byte and file payloads fail here, unlike the Play services API, which sends bytes, file
        // and stream payloads.
        val source = payload.asStream()?.asInputStream() ?: return failed("only stream payloads")
        val sender = side.payloads!!
        val receiver = side.other.payloads!!
        val sink = PipedOutputStream()
        val delivered = Payload.relayed(payload.id, PipedInputStream(sink, 64 * 1024))
        side.pumps += thread(isDaemon = true, name = "nearby-stand-in $id>$endpointId") {
            // Each side gets exactly one transfer update, SUCCESS or FAILURE, only after the whole
            // stream has been pumped, unlike the Play services API, which also reports IN_PROGRESS
            // updates while the bytes flow.
            var status = PayloadTransferUpdate.Status.SUCCESS
            try {
                source.copyTo(sink)
            } catch (_: IOException) {
                status = PayloadTransferUpdate.Status.FAILURE
            } finally {
                runCatching { sink.close() }
                runCatching { source.close() }
            }
            InProcessRadio.post { sender.onPayloadTransferUpdate(endpointId, PayloadTransferUpdate(payload.id, status)) }
            InProcessRadio.post { receiver.onPayloadTransferUpdate(id, PayloadTransferUpdate(payload.id, status)) }
        }
        InProcessRadio.post { receiver.onPayloadReceived(id, delivered) }
        done()
    }

    /** Only the other side hears of it, through onDisconnected. */
    override fun disconnectFromEndpoint(endpointId: String) {
        synchronized(InProcessRadio) {
            val side = sides.remove(endpointId) ?: return
            InProcessRadio.others(this).firstOrNull { it.id == endpointId }?.sides?.remove(id)
            // Streams end here: what was already pumped can still be read, the rest is cut.
            (side.pumps + side.other.pumps).forEach { it.interrupt() }
            InProcessRadio.post { side.other.lifecycle.onDisconnected(id) }
        }
    }

    override fun stopAdvertising() {
        synchronized(InProcessRadio) {
            val a = ad ?: return
            ad = null
            for (c in InProcessRadio.others(this)) {
                val s = c.scan?.takeIf { it.serviceId == a.serviceId } ?: continue
                InProcessRadio.post { s.callback.onEndpointLost(id) }
            }
        }
    }

    override fun stopDiscovery() {
        synchronized(InProcessRadio) { scan = null }
    }

    override fun stopAllEndpoints() {
        synchronized(InProcessRadio) {
            stopAdvertising()
            stopDiscovery()
            sides.keys.toList().forEach(::disconnectFromEndpoint)
        }
    }
}
