package com.quatatro.ptt.ui.screens

/**
 * Turns a per-item key function into an index-based one. The index must be within items.
 */
class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
