/*
 * Converts bytes to lowercase two-digit hex; for example, 0x0A followed by 0xFF becomes "0aff".
 */
@file:JvmName("AppUpdateArchiveInspectorKt")

package com.quatatro.ptt.data.update

internal fun ByteArray.toLowerHex(): String = joinToString(separator = "") { "%02x".format(it) }
