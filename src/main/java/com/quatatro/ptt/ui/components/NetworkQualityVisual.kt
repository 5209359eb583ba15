package com.quatatro.ptt.ui.components

/**
 * LiveKit の quality を 1 本の状態帯として読むための表示契約。
 */
data class NetworkQualityVisual(
    val activeBars: Int,
    val tone: NetworkQualityTone,
)
