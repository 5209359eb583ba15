package com.quatatro.ptt.ui.screens

/**
 * Turns a per-item content-type function into an index-based one. The index must be within items.
 */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
