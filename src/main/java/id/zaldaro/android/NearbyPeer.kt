/*
 * A nearby endpoint. A null fingerprint means sending passes no expected key.
 */
package id.zaldaro.android

data class NearbyPeer(
    val endpointId: String,
    val name: String,
    val fingerprint: String?,
)
