// In-process stand-in for Google Play services' Nearby Connections API (not Google's code):
// the callbacks Zaldaro's NearbyTransport implements. See InProcessRadio.kt.
package com.google.android.gms.nearby.connection

/** Connection requests (incoming or outgoing), their results, and disconnects. */
abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

/** Advertisers of the same service id coming into and out of range. */
abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

/** Payloads from a connected endpoint, and the progress of payloads both ways. */
abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
