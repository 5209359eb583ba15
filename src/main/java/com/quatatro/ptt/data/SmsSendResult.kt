/*
 * Holds an SMS send outcome: an integer ttl and an optional message.
 */
package com.quatatro.ptt.data

data class SmsSendResult(
    val ttl: Int,
    val message: String?,
)
