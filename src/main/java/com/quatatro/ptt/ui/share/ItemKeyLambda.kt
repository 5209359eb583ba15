package com.quatatro.ptt.ui.share

// Maps a list index to the key of the item at that index
class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    /**
     * The index must lie within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(item: Int): Any? {
        return key(items[item])
    }
}
