package com.quatatro.ptt.ui.screens

/**
 * Adapts a per-element key to an index; index must be within items.
 */
private fun itemKeyLambda(key: (Any) -> Any, items: List<Any>): (Int) -> Any = { key(items[it]) }
