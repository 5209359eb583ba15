package com.quatatro.ptt.data.livekit

/** Items registered per owner. They stay until [removeAllFor] drops the owner's items. */
class PersistentRegistry<T> {
    private val byOwner = LinkedHashMap<Any, MutableList<T>>()

    @Synchronized
    fun add(owner: Any, item: T) {
        byOwner.getOrPut(owner) { mutableListOf() }.add(item)
    }

    @Synchronized
    fun removeAllFor(owner: Any) {
        byOwner.remove(owner)
    }
}
