/*
 * Per-index content type over a fixed list of non-null items, giving a non-null type; an
 * out-of-range index throws.
 */
package id.zaldaro.android

class ItemContentTypeOf(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int): Any = contentType(items[i])
}
