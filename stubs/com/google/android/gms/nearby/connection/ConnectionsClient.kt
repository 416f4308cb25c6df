// In-process stand-in for Google Play services' Nearby Connections API (not Google's code):
// only the members Zaldaro's NearbyTransport calls. See InProcessRadio.kt.
package com.google.android.gms.nearby.connection

import com.google.android.gms.tasks.Task

/** Advertising, discovery and connections of one device. */
interface ConnectionsClient {
    fun startAdvertising(
        name: String,
        serviceId: String,
        callback: ConnectionLifecycleCallback,
        options: AdvertisingOptions,
    ): Task<Void>

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void>

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void>

    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void>

    fun sendPayload(endpointId: String, payload: Payload): Task<Void>

    fun disconnectFromEndpoint(endpointId: String)

    fun stopAdvertising()

    fun stopDiscovery()

    fun stopAllEndpoints()
}
