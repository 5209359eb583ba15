package com.quatatro.ptt.data.livekit

import android.content.Context
import android.util.Log
import com.quatatro.ptt.data.audio.SpectrumAnalyser
import com.quatatro.ptt.data.memory.PttRoomMemoryJanitor
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import livekit.org.webrtc.EglBase

@Singleton
class PttLiveKitManager(
    private val appContext: Context,
    private val captureSpectrumAnalyser: SpectrumAnalyser,
    private val renderSpectrumAnalyser: SpectrumAnalyser,
    private val roomMemoryJanitor: PttRoomMemoryJanitor,
) {

    enum class ConnState {
        IDLE,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED,
        FAILED,
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var activeRoomGroupId: String? = null
    private var lastConnectToken: String? = null

    /**
     * Volatile because it may be read from threads other than the one that writes it.
     */
    @Volatile
    private var localPttRouteLeaseActive = false
    private var onAcquireFailed: ((String) -> Unit)? = null
    private var room: Room? = null
    private var roomEmptyJob: Job? = null
    private var serviceRestoreJob: Job? = null
    private var speakerRouteRestoreJob: Job? = null

    private val _rawRemoteSpeaker = MutableStateFlow<String?>(null)
    private val _currentRemoteLevel = MutableStateFlow(0f)
    private val _currentLocalLevel = MutableStateFlow(0f)
    private val _connectionState = MutableStateFlow(ConnState.IDLE)
    private val _remoteParticipantCount = MutableStateFlow(0)
    private val prevSpeakers = mutableSetOf<Participant>()
    private val _lastDisconnectReason = MutableStateFlow<String?>(null)

    /**
     * 切换为 speaker：
     * - 打开扬声器
     * - 若 room 未连接则 connect
     * - 启用麦（setMicrophoneEnabled(true)）
     */
    suspend fun switchToSpeaker(token: String) {
        // The speakerphone is turned on before any connect attempt, so it stays on even if
        // connecting throws.
        enableSpeakerphone()
        val existingRoom = room
        if (existingRoom == null) {
            _connectionState.value = ConnState.CONNECTING
            // On connect failure, the capture analyser and route lease are reset, state becomes
            // FAILED, the reason is stored and passed to onAcquireFailed, then the exception is
            // rethrown to the caller.
            try {
                connectAsListener(token)
            } catch (e: Exception) {
                captureSpectrumAnalyser.setActive(false)
                localPttRouteLeaseActive = false
                Log.e("PttLiveKitManager", "[switchToSpeaker] connectAsListener fallback failed", e)
                _connectionState.value = ConnState.FAILED
                _lastDisconnectReason.value = e.message
                onAcquireFailed?.invoke(e.message ?: "acquire failed")
                throw e
            }
            // Connect succeeded but enabling the mic may still fail. A room still null after
            // connecting counts as a failure too. Both are reported the same way as a connect
            // failure.
            try {
                val connectedRoom = room
                    ?: error("connectAsListener 后 room 仍 null")
                captureSpectrumAnalyser.setActive(true)
                connectedRoom.localParticipant.setMicrophoneEnabled(true)
                localPttRouteLeaseActive = true
                _connectionState.value = ConnState.CONNECTED
                applyPreferredAudioRoute("switch_to_speaker_fallback")
                startFgService()
            } catch (e: Exception) {
                captureSpectrumAnalyser.setActive(false)
                localPttRouteLeaseActive = false
                Log.e("PttLiveKitManager", "[switchToSpeaker] connectAsListener fallback failed", e)
                _connectionState.value = ConnState.FAILED
                _lastDisconnectReason.value = e.message
                onAcquireFailed?.invoke(e.message ?: "acquire failed")
                throw e
            }
            // Skips the existing-room path below, which would enable the mic a second time.
            return
        }

        try {
            captureSpectrumAnalyser.setActive(true)
            existingRoom.localParticipant.setMicrophoneEnabled(true)
            localPttRouteLeaseActive = true
            _connectionState.value = ConnState.CONNECTED
            _lastDisconnectReason.value = null
            updatePttReadyState()
            startDataChannelKeepAlive()
            applyPreferredAudioRoute("switch_to_speaker")
            startFgService()
        } catch (e: Exception) {
            captureSpectrumAnalyser.setActive(false)
            localPttRouteLeaseActive = false
            Log.e("PttLiveKitManager", "[switchToSpeaker] failed", e)
            _connectionState.value = ConnState.FAILED
            updatePttReadyState()
            _lastDisconnectReason.value = e.message
            onAcquireFailed?.invoke(e.message ?: "acquire failed")
            throw e
        }
    }

    /**
     * 切换为 listener：
     * - 禁麦（setMicrophoneEnabled(false)）
     * - 不断开 WebRTC（热启动）
     */
    suspend fun switchToListener(token: String) {
        val r = room
        // With no room this only connects and returns. The mic, lease and analyser are left
        // untouched.
        if (r == null) {
            connectAsListener(token)
            return
        }

        // 禁麦失败不影响后续切换
        runCatching { r.localParticipant.setMicrophoneEnabled(false) }
        // The lease is cleared even when disabling the mic failed.
        localPttRouteLeaseActive = false
        captureSpectrumAnalyser.setActive(false)
        roomMemoryJanitor.nudgeSoon()
        startRoomKeepAlive()
        releaseAudioRouteIfIdle("switch_to_listener")
    }

    /**
     * Cancels the pending restore and recovery jobs, then closes the room. Finally it resets every
     * published flow, so observers see IDLE with zero levels and count.
     */
    suspend fun disconnect() {
        clearNetworkRecovery()
        speakerRouteRestoreJob?.cancel()
        speakerRouteRestoreJob = null
        serviceRestoreJob?.cancel()
        serviceRestoreJob = null
        lastConnectToken = null
        activeRoomGroupId = null
        localPttRouteLeaseActive = false
        stopRoomKeepAlive()
        stopDataChannelKeepAlive()
        captureSpectrumAnalyser.setActive(false)
        renderSpectrumAnalyser.setActive(false)
        roomMemoryJanitor.stop()
        closeRoom()
        releaseCurrentAudioRoute()
        unregisterNetworkCallback()
        roomEmptyJob?.cancel()
        roomEmptyJob = null
        prevSpeakers.clear()
        _rawRemoteSpeaker.value = null
        _currentRemoteLevel.value = 0f
        _currentLocalLevel.value = 0f
        _remoteParticipantCount.value = 0
        _connectionState.value = ConnState.IDLE
        updatePttReadyState()
    }

    /**
     * The capture analyser sees microphone audio after processing; the render analyser sees remote
     * audio before playback.
     */
    private fun buildOverrides(): LiveKitOverrides = LiveKitOverrides(
        audioOptions = AudioOptions(
            audioProcessorOptions = AudioProcessorOptions(
                capturePostProcessor = captureSpectrumAnalyser,
                renderPreProcessor = renderSpectrumAnalyser,
            ),
        ),
        eglBase = getOrCreateProcessEglBase(),
    )

    /**
     * Returns one EglBase per process, held in the companion, so every manager instance and room
     * reuses it. The lock keeps concurrent first calls from each creating one. A test factory, if
     * set, replaces EglBase.create().
     */
    private fun getOrCreateProcessEglBase(): EglBase {
        synchronized(processEglBaseLock) {
            processEglBase?.let { return it }
            val created = processEglBaseFactoryForTest?.invoke() ?: EglBase.create()
            processEglBase = created
            Log.d("PttLiveKitManager", "[egl] process EGL base created for LiveKit room reuse")
            return created
        }
    }

    /**
     * EGL failures map to the fixed reason "egl_context_create_failed". Otherwise the error
     * message is used, and "connect_failed" when the error or its message is null.
     */
    private fun connectionFailureReason(error: Throwable?): String {
        if (isEglContextCreationFailure(error)) {
            return "egl_context_create_failed"
        }
        return error?.message ?: "connect_failed"
    }

    /**
     * Walks the whole cause chain. A match is either the "Failed to create EGL context" message,
     * or a class name containing GLException whose message mentions EGL.
     */
    private fun isEglContextCreationFailure(error: Throwable?): Boolean {
        var current: Throwable? = error
        while (current != null) {
            val message = current.message.orEmpty()
            if (message.contains("Failed to create EGL context", ignoreCase = true)) {
                return true
            }
            val name = current.javaClass.name
            if (name.contains("GLException") && message.contains("EGL", ignoreCase = true)) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * Also clears the shared EglBase and test factory, so the next test creates a fresh one.
     */
    internal fun cleanupForTest() {
        scope.cancel()
        synchronized(processEglBaseLock) {
            processEglBase?.release()
            processEglBase = null
            processEglBaseFactoryForTest = null
        }
    }

    /** 辅助：开关本地麦克风；无 room 时直接返回。 */
    suspend fun setMicrophoneEnabledSuspend(enabled: Boolean) {
        // Does nothing when there is no room.
        val r = room ?: return
        r.localParticipant.setMicrophoneEnabled(enabled)
    }

    companion object {
        private var processEglBase: EglBase? = null
        private val processEglBaseLock = Any()
        internal var processEglBaseFactoryForTest: (() -> EglBase)? = null

        /** 取回当前实例 */
        fun current(): PttLiveKitManager? = instance
    }
}
