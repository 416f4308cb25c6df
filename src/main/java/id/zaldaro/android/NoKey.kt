/*
 * Key function that returns null for every item it is given, whatever the item.
 */
package id.zaldaro.android

object NoKey : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
