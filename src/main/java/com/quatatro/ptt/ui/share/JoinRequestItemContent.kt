/*
 * Draws one join request row in a lazy list by reading the entry at the index and passing it to
 * JoinRequestCard. Taps on approve or reject only store the item in pendingApprove or
 * pendingReject.
 */
package com.quatatro.ptt.ui.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class JoinRequestItemContent(
    private val items: List<Any?>,
    private val processingRequestIds: MutableState<Set<String>>,
    private val loading: MutableState<Boolean>,
    private val pendingApprove: MutableState<JoinRequestItem?>,
    private val pendingReject: MutableState<JoinRequestItem?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be a JoinRequestItem; any other value makes this cast throw
        // ClassCastException.
        val item = items[index] as JoinRequestItem
        val isProcessing = item.id in processingRequestIds.value
        // The third argument is true if the list is loading or this id is being processed, for
        // example loading false with the id in the set gives true.
        JoinRequestCard(
            item,
            isProcessing,
            loading.value || item.id in processingRequestIds.value,
            onApprove = { pendingApprove.value = item },
            onReject = { pendingReject.value = item }
        )
    }
}
