// In-process stand-in for Google Play services' Nearby Connections API (not Google's code):
// the value types Zaldaro's NearbyTransport uses. See InProcessRadio.kt.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong

class Strategy private constructor() {
    companion object {
        /** M-to-N: every device may advertise, discover and connect at once. */
        @JvmField
        val P2P_CLUSTER = Strategy()
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy)
    }
}

class DiscoveredEndpointInfo internal constructor(val endpointName: String)

class ConnectionInfo internal constructor(val isIncomingConnection: Boolean)

class ConnectionResolution internal constructor(val status: Status)

/** Only stream payloads exist here; the receiver's copy keeps the sender's id. */
class Payload private constructor(val id: Long, private val stream: Stream) {
    fun asStream(): Stream? = stream

    class Stream internal constructor(private val input: InputStream) {
        fun asInputStream(): InputStream = input
    }

    companion object {
        private val nextId = AtomicLong()

        @JvmStatic
        fun fromStream(input: InputStream) = Payload(nextId.incrementAndGet(), Stream(input))

        internal fun relayed(id: Long, input: InputStream) = Payload(id, Stream(input))
    }
}

class PayloadTransferUpdate internal constructor(val payloadId: Long, val status: Int) {
    object Status {
        const val SUCCESS = 1
        const val FAILURE = 2
        const val IN_PROGRESS = 3
    }
}
