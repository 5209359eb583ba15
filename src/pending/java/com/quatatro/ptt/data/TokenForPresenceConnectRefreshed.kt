/*
 * Delegates the realtime token refresh check to tokenRefresher.
 */
package com.quatatro.ptt.data

internal fun PresenceRepository.tokenForPresenceConnectRefreshed(token: String, socketAuthGeneration: Long): Boolean = tokenRefresher.refreshAccessTokenIfNeededForRealtime(token, socketAuthGeneration)
