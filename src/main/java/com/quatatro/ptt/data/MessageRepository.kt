/*
 * Fetches a conversation's messages through ApiService, passing "pending", "sent" or "all" as the
 * filter string and returning only the response's data list.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.MessageDto
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessageRepository @Inject constructor(private val api: ApiService) {
    suspend fun listPending(conversationId: String): List<MessageDto> =
        api.listMessages(conversationId, "pending").data

    suspend fun listSent(conversationId: String): List<MessageDto> =
        api.listMessages(conversationId, "sent").data

    suspend fun listAll(conversationId: String): List<MessageDto> =
        api.listMessages(conversationId, "all").data
}
