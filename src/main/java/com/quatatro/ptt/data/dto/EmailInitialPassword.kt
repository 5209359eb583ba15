/*
 * Carries an initial password together with the grant string that comes with it.
 */
package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailInitialPassword(val grant: String, val password: String)
