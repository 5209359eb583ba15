/*
 * Rejoins a group's LiveKit room as speaker after a service restart, checking authorize again
 * after each suspending step. It fetches a speaker token; if the room is already usable, it only
 * restarts keep-alives. Otherwise it sets recovery flags on the manager, marks the state
 * RECONNECTING and connects within 12 seconds. On timeout or failure it schedules recovery in 3
 * seconds if still authorized, or else disconnects.
 */
package com.quatatro.ptt.data.livekit

import android.util.Log
import com.quatatro.ptt.data.PttRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal suspend fun restoreRoomFromService(
    authorize: () -> Boolean,
    manager: PttLiveKitManager,
    id: String,
) {
    if (!authorize()) return
    // Token errors other than cancellation are logged and treated like a blank token, so the
    // restore stops quietly.
    val token = try {
        manager.pttRepository.speakerToken(id)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.w("PttLiveKitManager", "[ServiceRestore] speaker token failed groupId=$id: ${error.message}")
        null
    }?.ifBlank { null }
    // Authorization may have been revoked while the token request was suspended.
    if (!authorize()) return
    if (token.isNullOrBlank()) return

    if (manager.isRoomReadyForPtt(id)) {
        manager.startRoomKeepAlive()
        manager.startDataChannelKeepAlive()
        return
    }

    manager.activeRoomGroupId = id
    manager.networkRecoveryArmed = true
    manager.forceReconnectOnRecovery = true
    manager._connectionState.value = PttLiveKitManager.ConnState.RECONNECTING
    manager._lastDisconnectReason.value = "service_sticky_restart"
    manager.lastConnectToken = token
    try {
        withTimeout(12_000) {
            manager.connectAsSpeaker(token, id, false)
        }
    } catch (e: TimeoutCancellationException) {
        if (authorize()) {
            Log.w("PttLiveKitManager", "[ServiceRestore] reconnect timed out groupId=$id")
            manager._lastDisconnectReason.value = e.message ?: "service_restore_timeout"
            manager.scheduleNetworkRecovery(3_000L)
        } else withContext(NonCancellable) { manager.disconnect() }
        return
    } catch (t: CancellationException) {
        throw t
    } catch (t: Exception) {
        if (authorize()) {
            Log.w("PttLiveKitManager", "[ServiceRestore] reconnect failed groupId=$id: ${t.message}")
            manager._lastDisconnectReason.value = t.message ?: "service_restore_failed"
            manager.scheduleNetworkRecovery(3_000L)
        } else withContext(NonCancellable) { manager.disconnect() }
        return
    }
    // 연결 중에 권한이 사라졌다면 취소되지 않게 연결을 끊는다.
    if (!authorize()) withContext(NonCancellable) { manager.disconnect() }
}
