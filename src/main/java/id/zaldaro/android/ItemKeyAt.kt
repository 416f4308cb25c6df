/*
 * Turns a per-item key function into a per-index one over a fixed list; an out-of-range index
 * throws.
 */
package id.zaldaro.android

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
