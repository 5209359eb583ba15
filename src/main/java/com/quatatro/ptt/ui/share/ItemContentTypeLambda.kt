package com.quatatro.ptt.ui.share

// Maps a list index to the content type of the item at that index
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    /**
     * The index must lie within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(item: Int): Any? {
        return contentType(items[item])
    }
}
