@file:JvmName("QrShareVmKt")

package com.quatatro.ptt.vm

import kotlin.text.Regex

/** Returns true if this string is a 6-digit all-numeric string (channel invite). */
internal fun String.isSixDigitChannelCode(): Boolean =
    this.matches(Regex("^\\d{6}$"))
