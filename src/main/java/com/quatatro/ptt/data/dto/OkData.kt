package com.quatatro.ptt.data.dto

import com.squareup.moshi.JsonClass

/** Generic `{"data": {"ok": true}}` acknowledgement. */
@JsonClass(generateAdapter = true)
data class OkData(val ok: Boolean = true)
