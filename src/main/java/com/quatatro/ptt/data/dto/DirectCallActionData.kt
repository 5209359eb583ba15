/*
 * Wraps a single direct call object as an envelope's data.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DirectCallActionData(val call: DirectCallDto)
