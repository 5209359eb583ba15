package com.quatatro.ptt.service

/** True when [currentType] does not already hold every bit of [targetType]. */
fun shouldPromoteForegroundType(currentType: Int, targetType: Int): Boolean =
    (currentType and targetType) != targetType
