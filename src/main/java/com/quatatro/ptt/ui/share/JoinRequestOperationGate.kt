/*
 * Each true result from tryBeginLoad or tryBeginAction must be followed by endLoad or endAction
 * with the same id, or the gate stays closed; a false result means skip the work, since no method
 * ever waits.
 */
package com.quatatro.ptt.ui.share

/**
 * ページのロードと承認/拒否操作の排他制御。
 *
 * ロード中は操作を始めず、処理中の操作があればロードを始めない。
 * 別requestの操作は並行して許可するが、同じ request.id の操作は重複させない。
 */
class JoinRequestOperationGate {
    private var loading = false
    private val processingRequestIds = mutableSetOf<String>()

    @Synchronized
    fun tryBeginLoad(): Boolean {
        if (loading || processingRequestIds.isNotEmpty()) return false
        loading = true
        return true
    }

    @Synchronized
    fun endLoad() {
        loading = false
    }

    @Synchronized
    fun tryBeginAction(requestId: String): Boolean {
        if (loading || requestId in processingRequestIds) return false
        processingRequestIds += requestId
        return true
    }

    @Synchronized
    fun endAction(requestId: String) {
        // Removing an id that is not held has no effect.
        processingRequestIds -= requestId
    }
}
