package com.quatatro.ptt.ui.share

// Default content type for list items: none
object NullItemKey : (Any?) -> Any? {

    /**
     * Returns null for every item, so all items share one value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
