/*
 * Holds a single login name, read through a Moshi-generated JSON adapter.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailLoginName(
    val loginName: String,
)
