/*
 * Per-index key over a fixed list of non-null items, giving a non-null key; an out-of-range index
 * throws.
 */
package id.zaldaro.android

class ItemKeyOf(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
