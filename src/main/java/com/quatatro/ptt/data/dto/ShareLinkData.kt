/*
 * Holds a share link's URL, role and expiry time, all required strings.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ShareLinkData(
    val url: String,
    val shareRole: String,
    val expireAt: String,
)
