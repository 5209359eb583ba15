/*
 * Moshi JSON body holding only a purpose string.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailSensitive(val purpose: String)
