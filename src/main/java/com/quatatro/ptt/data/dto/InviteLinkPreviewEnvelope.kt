/*
 * Response wrapper pairing an integer code with the group preview payload.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InviteLinkPreviewEnvelope(
    val code: Int,
    val data: InviteLinkPreviewData
)
