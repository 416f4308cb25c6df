/*
 * A no-argument callback that calls block() on the pending offer it wraps.
 */
package id.zaldaro.android

import id.zaldaro.core.PendingOffer

internal class OfferBlockAction(private val offer: PendingOffer) : () -> Unit {
    override fun invoke() {
        offer.block()
    }
}
