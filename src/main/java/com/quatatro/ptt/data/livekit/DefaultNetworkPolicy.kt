/*
 * Deems a network usable only when it has internet and is validated.
 */
package com.quatatro.ptt.data.livekit

internal object DefaultNetworkPolicy {
  fun isUsable(hasInternet: Boolean, isValidated: Boolean): Boolean =
    hasInternet && isValidated
}
