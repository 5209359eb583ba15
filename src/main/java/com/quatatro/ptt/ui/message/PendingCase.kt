package com.quatatro.ptt.ui.message

import com.quatatro.ptt.data.dto.MessageDto

/**
 * The explicit states of the 待处理 Agent Inbox.
 */
sealed interface PendingCase {

    /** Loading. */
    data object Loading : PendingCase

    /** Single pending request. */
    data class Pending(val messages: List<MessageDto>) : PendingCase

    /** Multiple pending requests. */
    data class MultiPending(val messages: List<MessageDto>) : PendingCase

    /** Delivered messages. */
    data class Delivered(val messages: List<MessageDto>) : PendingCase

    /** Deduplicated messages. */
    data class Deduplicated(val messages: List<MessageDto>) : PendingCase

    /** Nothing to show. */
    data object Empty : PendingCase

    /** Error with its message. */
    data class Error(val message: String) : PendingCase
}
