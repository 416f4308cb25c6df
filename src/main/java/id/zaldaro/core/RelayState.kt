/*
 * Pairs a relay status with an optional message, null by default.
 */
package id.zaldaro.core

data class RelayState(
    val status: RelayStatus,
    val message: String? = null,
)
