/*
 * Moshi JSON body pairing a request id with its receipt token.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailReceipt(val requestId: String, val receiptToken: String)
