/*
 * Describes backend build and deploy identity; every field defaults to "unknown".
 */
package com.quatatro.ptt.data.dto

data class BackendVersionDto(
    val commit: String = "unknown",
    val candidateId: String = "unknown",
    val sourceDigest: String = "unknown",
    val buildTime: String = "unknown",
    val deployTime: String = "unknown"
)
