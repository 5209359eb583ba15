/*
 * Four color categories that the bar indicator maps to fill colors.
 */
package com.quatatro.ptt.ui.components

enum class NetworkQualityTone { GOOD, WARNING, LOST, UNKNOWN }
