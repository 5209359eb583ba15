/*
 * Dissolve-group request body whose confirm flag defaults to true, also when parsed JSON omits it.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DissolveGroupRequest(val confirm: Boolean = true)
