/*
 * Both forms turn a list index into a key by applying key to that item.
 */
package com.quatatro.ptt.ui.screens

private fun itemKeyLambda(key: (Any) -> Any, items: List<Any>): (Int) -> Any = { key(items[it]) }

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
