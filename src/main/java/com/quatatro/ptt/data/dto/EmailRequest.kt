/*
 * Moshi JSON body with an email, a terms-acceptance flag, and terms and privacy version strings.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailRequest(val email: String, val acceptedTerms: Boolean, val termsVersion: String, val privacyVersion: String)
