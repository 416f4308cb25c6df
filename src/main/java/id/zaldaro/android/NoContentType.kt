/*
 * Content type function that returns null for every item it is given.
 */
package id.zaldaro.android

object NoContentType : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
