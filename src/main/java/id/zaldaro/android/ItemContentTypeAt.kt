/*
 * Turns a per-item content type function into a per-index one over a fixed list; an out-of-range
 * index throws.
 */
package id.zaldaro.android

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
