// In-process stand-in for Google Play services' Nearby Connections API (not Google's code):
// play-services-nearby is not served by the registries here. See connection/InProcessRadio.kt.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.InProcessRadio

/** Entry point; every client is one device on the in-process radio. */
object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = InProcessRadio.newClient()
}
