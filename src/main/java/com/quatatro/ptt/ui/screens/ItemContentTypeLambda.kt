/*
 * Both forms map a list index to contentType of the item at that index, which must be in range.
 */
package com.quatatro.ptt.ui.screens

internal fun itemContentTypeLambda(
    contentType: (Any) -> Any?,
    items: List<Any>,
): ((Int) -> Any?) = { contentType(items[it]) }

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
