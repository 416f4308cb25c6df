/*
 * Click handler that clears finished transfers on the node given at construction, not one read
 * from a State.
 */
package id.zaldaro.android

import id.zaldaro.core.ZaldaroNode

internal class ClearFinishedAction(private val node: ZaldaroNode) : () -> Unit {
    override fun invoke() { node.clearFinished() }
}
