/*
 * A function object that ignores its argument and always returns null.
 */
package id.zaldaro.android

private object NullKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
