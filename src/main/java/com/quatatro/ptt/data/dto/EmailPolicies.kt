/*
 * Server policy versions and flags; when the JSON leaves them out, the password flow version falls
 * back to 1 and length limits to 15–128.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailPolicies(
    val termsVersion: String,
    val privacyVersion: String,
    val emailOtp: Boolean,
    val optionalPassword: Boolean,
    val passwordFlowVersion: Int = 1,
    val passwordMinLength: Int = 15,
    val passwordMaxLength: Int = 128,
)
