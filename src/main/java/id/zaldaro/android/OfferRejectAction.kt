/*
 * A no-argument callback that calls reject() on the pending offer it wraps.
 */
package id.zaldaro.android

import id.zaldaro.core.PendingOffer

internal class OfferRejectAction(private val offer: PendingOffer) : () -> Unit {
    override fun invoke() {
        offer.reject()
    }
}
