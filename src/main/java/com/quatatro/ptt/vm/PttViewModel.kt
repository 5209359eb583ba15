/*
 * Drives a push-to-talk screen. It binds one group's LiveKit room and turns key-down and key-up
 * into a sequence of steps. Key-down, from the UI, media-session actions or the emergency trigger,
 * runs floor acquire, mic unmute and a start signal. Key-up runs mute, an end or cancel signal and
 * floor release. Each accepted press gets a sequence number, and every asynchronous step rechecks
 * it against the active and released counters, so a stale press is muted and cleaned up instead of
 * left transmitting. While a session is ready, a heartbeat, a duration ticker and an optional
 * transmit watchdog run as separate jobs that can force a release. A mute that is not confirmed
 * disconnects the room and starts a backoff loop that silently reconnects the group while it is
 * still bound.
 */
package com.quatatro.ptt.vm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.audio.PttEvent
import com.quatatro.ptt.audio.PttTonePlayer
import com.quatatro.ptt.data.AudioRoutePreferenceStore
import com.quatatro.ptt.data.PttRepository
import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.data.auth.TokenCache
import com.quatatro.ptt.data.auth.isExplicitMembershipRejection
import com.quatatro.ptt.data.livekit.AudioRoutePreference
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.data.livekit.PttLiveKitManager.ConnState
import com.quatatro.ptt.data.livekit.PttRemoteMetadata
import com.quatatro.ptt.data.location.EmergencyLocationSnapshot
import com.quatatro.ptt.diagnostics.PttTimingProbe
import com.quatatro.ptt.service.PttMediaSessionAction
import com.quatatro.ptt.service.PttMediaSessionActions
import com.quatatro.ptt.util.PttVibrator
import dagger.hilt.android.lifecycle.HiltViewModel
import io.livekit.android.room.participant.ConnectionQuality
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException

/**
 * The plain var fields (group, jobs, counters) carry no synchronization of their own; the
 * coroutines that touch them are all launched in viewModelScope, which runs on the main
 * dispatcher.
 */
@HiltViewModel
class PttViewModel @Inject constructor(
    application: Application,
    private val repo: PttRepository,
    private val liveKit: PttLiveKitManager,
    private val vibrator: PttVibrator,
    private val tokenStore: TokenStore,
) : AndroidViewModel(application) {

    /**
     * Single UI state machine using Idle, Listening, Speaking, Releasing and Failed(reason); only
     * Listening, Idle and Failed accept a press, and only Speaking or Failed react to a release.
     */
    private val _state = MutableStateFlow<PttUiState>(PttUiState.Idle)
    /**
     * Serializes the muteMic and unmuteMic calls made through unmuteOk, muteOk and failSafeMuteOk,
     * so a release mute waits for an in-flight press unmute instead of overlapping it; the
     * stale-press compensation mutes in pressSetup call muteMic outside it.
     */
    private val pttMutex = Mutex()
    val state: StateFlow<PttUiState> = _state.asStateFlow()

    // Expose active speaker from LiveKit for UI
    val currentRemoteSpeaker: StateFlow<String?> = liveKit.currentRemoteSpeaker
    /**
     * Like currentRemoteSpeaker above, these are the LiveKit manager's own StateFlows exposed
     * unchanged; of them, this class itself only reads connectionState.
     */
    val remotePttActive: StateFlow<Boolean> = liveKit.remotePttActive
    val currentRemoteLevel: StateFlow<Float> = liveKit.currentRemoteLevel
    val remoteBusy: StateFlow<Boolean> = liveKit.remoteBusy
    val remoteMetadata: StateFlow<PttRemoteMetadata?> = liveKit.remoteMetadata
    val currentLocalLevel: StateFlow<Float> = liveKit.currentLocalLevel
    val currentLocalMicLevel: StateFlow<Float> = liveKit.currentLocalMicLevel
    val currentLocalVuLevel: StateFlow<Float> = liveKit.currentLocalVuLevel
    val connectionState: StateFlow<PttLiveKitManager.ConnState> = liveKit.connectionState
    val pttReady: StateFlow<Boolean> = liveKit.pttReadyForActiveRoom
    val lastDisconnectReason: StateFlow<String?> = liveKit.lastDisconnectReason
    val connectionQuality: StateFlow<ConnectionQuality> = liveKit.connectionQuality
    val currentRttMs: StateFlow<Long?> = liveKit.currentRttMs
    val currentLocalSpectrum: StateFlow<FloatArray> = liveKit.currentLocalSpectrum
    val currentRemoteSpectrum: StateFlow<FloatArray> = liveKit.currentRemoteSpectrum
    val remoteParticipantCount: StateFlow<Int> = liveKit.remoteParticipantCount

    /**
     * 当前音频输出路由偏好，初始值来自持久化存储。
     * [toggleSpeaker] 在 SPEAKER 与 EARPIECE 之间切换。
     */
    private val initialAudioRoutePreference = AudioRoutePreferenceStore.get(application)
    /**
     * Seeded once from the persisted store; setAudioRoutePreference keeps this flow, the store and
     * LiveKit in step.
     */
    private val _audioRoutePreference = MutableStateFlow(initialAudioRoutePreference)
    val audioRoutePreference: StateFlow<AudioRoutePreference> = _audioRoutePreference.asStateFlow()

    // 是否处于外放路由
    private val _isSpeakerphoneOn = MutableStateFlow(initialAudioRoutePreference.isSpeakerRoute())
    /**
     * True for SPEAKER and DEFAULT_SPEAKER, so toggleSpeaker goes to EARPIECE from either of them.
     */
    val isSpeakerphoneOn: StateFlow<Boolean> = _isSpeakerphoneOn.asStateFlow()

    /**
     * Milliseconds since the session became ready, written by startDurationTicker and zeroed at
     * key-down, after every release, on leave and on forced stops; pttDurationLabel is derived
     * from it.
     */
    private val _pttStartElapsedMs = MutableStateFlow(0L)
    /** Duration in ms a PTT has been held, ticks every 200ms */
    val pttDurationMs: StateFlow<Long> = _pttStartElapsedMs

    // ── Transmit protection: optional max press-talk session ────────────────
    /** null = disabled; otherwise max talk seconds (60 or 120). */
    private var transmitProtectionSeconds: Int? = null
    /** Transmit protection warning flag, driven by the transmit watchdog. */
    private val _transmitProtectionWarning = MutableStateFlow(false)
    val transmitProtectionWarning: StateFlow<Boolean> = _transmitProtectionWarning.asStateFlow()
    /**
     * Watchdog job for the current press; every release path cancels it, and turning protection
     * off cancels it too.
     */
    private var transmitWatchdogJob: kotlinx.coroutines.Job? = null

    /** Local user explicitly started speaking for this room session. Used to make UI match press state. */
    private val _localPttActive = MutableStateFlow(false)
    /**
     * Becomes true only at the end of pressSetup, after floor, unmute and start publish all
     * succeeded for a still-active press, so it lags Speaking, which is set at key-down; every
     * release, failure and leave path sets it back to false.
     */
    val localPttActive: StateFlow<Boolean> = _localPttActive.asStateFlow()

    /**
     * 由 _pttStartElapsedMs 推导 mm:ss label，Eagerly 共享。
     */
    val pttDurationLabel: StateFlow<String> = PttViewModelSpecialMap(_pttStartElapsedMs)
        .stateIn(viewModelScope, SharingStarted.Eagerly, "00:00")

    /**
     * Heartbeat loop of the current talk session; started by pressSetup and cancelled on release,
     * leave and clear.
     */
    private var heartbeatJob: kotlinx.coroutines.Job? = null

    /**
     * Time of the last accepted press for the 100 ms debounce; presses rejected earlier in onPress
     * do not move it.
     */
    private var lastPressMs = 0L
    /**
     * Counters that tie asynchronous work to presses. pttPressSeq numbers accepted presses, and
     * activePressSeq is the newest. releasedPressSeq is the highest released press,
     * publishedStartSeq the highest press whose start was sent, and pttReleaseSeq numbers release
     * signals. Example: press 3 released before its start went out leaves publishedStartSeq at 2,
     * so the release sends a cancel instead of an end.
     */
    private var pttPressSeq = 0L
    private var activePressSeq = 0L
    private var releasedPressSeq = 0L
    private var publishedStartSeq = 0L
    private var pttReleaseSeq = 0L

    companion object {
        private const val TAG = "PttViewModel"
        /**
         * A heartbeat HttpException with one of these codes ends the talk session at once instead
         * of counting toward MAX_HEARTBEAT_FAILS.
         */
        private val TERMINAL_HEARTBEAT_HTTP_CODES = setOf(401, 403, 404, 409)

        /** 防抖窗口：两次按下间隔不足 100ms 视为抖动 */
        private const val PRESS_DEBOUNCE_MS = 100L

        /** 心跳间隔 */
        private const val HEARTBEAT_INTERVAL_MS = 25_000L

        /** Max silent room restore attempts after a privacy disconnect. */
        private const val DIRECT_ROOM_RESTORE_MAX_ATTEMPTS = 12

        /** 连续心跳失败多少次后强制释放 */
        private const val MAX_HEARTBEAT_FAILS = 5

        /** 紧急广播 TTL（客户端侧） */
        private const val EMERGENCY_TTL_MS = 60_000L

        /** 紧急广播包 TTL 秒数 */
        private const val EMERGENCY_TTL_SECONDS = 60

        /** Timeout for publishing the PTT end data packet. */
        private const val PTT_END_PUBLISH_TIMEOUT_MS = 250L

        /** Timeout for a room connect during silent restore. */
        private const val ROOM_ENTER_CONNECT_TIMEOUT_MS = 12_000L

        /** Base delay for silent room restore retries. */
        private const val PRIVACY_DISCONNECT_RESTORE_RETRY_MS = 3_000L

        /** 静默重建 backoff 上限 */
        private const val ROOM_RESTORE_RETRY_DELAY_MAX_MS = 15_000L

        /** backoff 指数增长所用的最大尝试次数 */
        private const val ROOM_RESTORE_RETRY_DELAY_CAP_ATTEMPTS = 6

        /** Timeout for confirming the microphone has been muted. */
        private const val MIC_SIDE_EFFECT_TIMEOUT_MS = 800L

        /** Delay before a Failed state auto-resets. */
        private const val FAILED_AUTO_RESET_MS = 1_500L
    }

    // ── Room lifecycle ────────────────────────────────────────────────────────

    fun publishMetadata(speakerId: String, batteryLevel: Int, gpsLat: Double, gpsLng: Double) {
        // Forwarded unchanged to LiveKit; it does not depend on the bound group.
        liveKit.publishMetadata(speakerId, batteryLevel, gpsLat, gpsLng)
    }

    /**
     * A new non-null limit does not affect a watchdog already running; it applies from the next
     * press, when pressSetup calls startTransmitWatchdog.
     */
    fun setTransmitProtectionSeconds(seconds: Int?) {
        // Only 60 and 120 are accepted; anything else disables the watchdog.
        transmitProtectionSeconds = when (seconds) {
            60, 120 -> seconds
            else -> null
        }
        if (transmitProtectionSeconds == null) {
            _transmitProtectionWarning.value = false
            transmitWatchdogJob?.cancel()
            transmitWatchdogJob = null
        }
    }

    /** 切换音频路由：外放 ↔ 听筒。完整选项走 [setAudioRoutePreference]。 */
    fun toggleSpeaker() {
        // SPEAKER or DEFAULT_SPEAKER go to EARPIECE; every other route goes to SPEAKER.
        val next = if (_isSpeakerphoneOn.value) AudioRoutePreference.EARPIECE else AudioRoutePreference.SPEAKER
        setAudioRoutePreference(next)
    }

    /** 设定音频路由偏好，持久化并应用到 LiveKit。 */
    fun setAudioRoutePreference(preference: AudioRoutePreference) {
        // Persists first, then hands the route to LiveKit, and only then updates both flows, so
        // observers see a route LiveKit has already been given.
        AudioRoutePreferenceStore.set(getApplication<Application>(), preference)
        liveKit.setAudioRoutePreference(preference)
        _audioRoutePreference.value = preference
        _isSpeakerphoneOn.value = preference.isSpeakerRoute()
    }

    /**
     * Enter a group and connect its LiveKit room.
     */
    private var groupId: String? = null
    /**
     * Running connect coroutine; a newer enterGroup cancels it before launching its own.
     */
    private var enterJob: kotlinx.coroutines.Job? = null
    /**
     * Silent reconnect loop after a privacy disconnect; entering another connect and leaving both
     * cancel it.
     */
    private var roomRestoreJob: kotlinx.coroutines.Job? = null
    /**
     * Timer that moves a Failed state back to Listening or Idle; a new press, a release from
     * Failed and leave cancel it.
     */
    private var failedResetJob: kotlinx.coroutines.Job? = null
    /**
     * Set by returnFromDirectCall and cleared by onEnter; the first press that reaches the ready
     * tone afterwards plays it through playEventReliably and clears the flag.
     */
    private var reliableAcquireToneAfterDirectReturn = false

    /**
     * A normal entry shows the Connecting state of the connect and plays the ordinary acquire
     * tone.
     */
    fun onEnter(groupId: String) {
        reliableAcquireToneAfterDirectReturn = false
        enterGroup(groupId, true)
    }

    /**
     * 从直呼返回频道时重新进入，不显示 Connecting 状态。
     */
    fun returnFromDirectCall(groupId: String) {
        reliableAcquireToneAfterDirectReturn = true
        enterGroup(groupId, false)
    }

    private fun enterGroup(groupId: String, surfaceConnecting: Boolean) {
        // Same group with a ready room: no reconnect, and only Idle or Failed move to Listening,
        // so Speaking or Releasing is left alone.
        if (this.groupId == groupId && liveKit.isRoomReadyForPtt(groupId)) {
            if (_state.value is PttUiState.Idle || _state.value is PttUiState.Failed) {
                _state.value = PttUiState.Listening
            }
            return
        }
        // No group bound yet, but the LiveKit manager already holds a ready room for this group,
        // so it is adopted without reconnecting.
        if (this.groupId == null && liveKit.isRoomReadyForPtt(groupId)) {
            Log.d(TAG, "[PttViewModel] rebind_existing_livekit_room groupId=$groupId")
            this.groupId = groupId
            _state.value = PttUiState.Listening
            return
        }
        // Same group whose LiveKit room is no longer ready falls through to a full reconnect.
        if (this.groupId == groupId) {
            Log.w(TAG, "[PttViewModel] reconnecting same group because active LiveKit room is missing groupId=$groupId")
        }
        // Captured before launching so the job can leave the old group, if it differs, before
        // binding the new one.
        val previousGroupId = this.groupId
        // Cancelling both jobs keeps a single connect in flight and stops a restore loop from
        // reconnecting the old room behind the new one.
        enterJob?.cancel()
        roomRestoreJob?.cancel()
        roomRestoreJob = null

        enterJob = viewModelScope.launch {
            enterGroupJob(this@PttViewModel, previousGroupId, groupId, surfaceConnecting)
        }
    }

    fun isCurrentRoom(groupId: String): Boolean {
        return this.groupId == groupId
    }

    /**
     * A bound group whose room has dropped yields false.
     */
    fun isRoomReadyForPtt(groupId: String): Boolean {
        return this.groupId == groupId && liveKit.isRoomReadyForPtt(groupId)
    }

    /**
     * Returns null when no group is bound or the token request fails; the failure is logged, not
     * thrown.
     */
    suspend fun currentSpeakerTokenForRecovery(): String? {
        val gid = groupId ?: return null
        return runCatching { repo.speakerToken(gid) }
            .onFailure { Log.w(TAG, "[PttViewModel] recovery speaker token failed: ${it.message}") }
            .getOrNull()
    }

    // ── Talk session lifecycle ────────────────────────────────────────────────

    /**
     * 紧急广播计时器状态。
     * emergencyStartMs: 广播开始的时间戳（ms）
     * emergencyProgress: 0.0 → 1.0，UI 用于环形进度
     */
    private val _emergencyMode = MutableStateFlow(false)
    val emergencyMode: StateFlow<Boolean> = _emergencyMode.asStateFlow()

    /**
     * Wall-clock start of the last triggerEmergency; cancelEmergency does not reset it.
     */
    private val _emergencyStartMs = MutableStateFlow(0L)
    /** 紧急广播开始时间戳（毫秒） */
    val emergencyStartMs: StateFlow<Long> = _emergencyStartMs.asStateFlow()

    /**
     * Long-press progress from 0 to 1; updateEmergencyProgress writes it only outside emergency
     * mode, trigger pins it at 1 and cancel resets it to 0.
     */
    private val _emergencyProgress = MutableStateFlow(0f)
    val emergencyProgress: StateFlow<Float> = _emergencyProgress.asStateFlow()

    /**
     * Emergency ticker and TTL jobs run only while emergency mode is on; cancelEmergency and leave
     * cancel both.
     */
    private var emergencyTickerJob: kotlinx.coroutines.Job? = null
    private var emergencyTtlJob: kotlinx.coroutines.Job? = null
    /**
     * Talk timer job from startDurationTicker.
     */
    private var durationJob: kotlinx.coroutines.Job? = null

    /**
     * Pushes the persisted route to LiveKit at creation, then starts two collectors that live as
     * long as viewModelScope: media-session actions and connection-state changes.
     */
    init {
        // Apply the persisted audio route to LiveKit.
        liveKit.setAudioRoutePreference(initialAudioRoutePreference)
        viewModelScope.launch {
            PttMediaSessionActions.actions.collect(PttMediaActionCollector(this@PttViewModel))
        }
        viewModelScope.launch {
            // A connection that drops while talking ends the talk session through onRelease.
            connectionState.collect(PttConnStateCollector(this@PttViewModel))
        }
    }

    /** 离开群组，释放 LiveKit */
    suspend fun onLeave(clearRememberedRoom: Boolean = false) {
        // Unlike the leave done inside enterGroupJob, this one also cancels enterJob.
        leaveInternal(clearRememberedRoom = clearRememberedRoom, cancelEnterJob = true)
    }

    /** 结束当前会话并断开房间；[cancelEnterJob] 决定是否同时取消进行中的入群任务。 */
    private suspend fun leaveInternal(clearRememberedRoom: Boolean = false, cancelEnterJob: Boolean) {
        // Emergency mode ends first, while groupId is still set, because publishEmergencyEnd sends
        // nothing without a bound group.
        if (_emergencyMode.value) cancelEmergency()
        val leavingGroupId = groupId
        // Only a Speaking state needs the fail-safe stop, which signals peers, mutes within 800 ms
        // and releases the floor before the jobs below are cancelled.
        if (leavingGroupId != null && _state.value is PttUiState.Speaking) {
            failSafeStopTransmission(leavingGroupId, reason = "leave", publishEnd = true)
        }
        heartbeatJob?.cancel()
        heartbeatJob = null
        if (cancelEnterJob) {
            enterJob?.cancel()
            enterJob = null
        }
        roomRestoreJob?.cancel()
        roomRestoreJob = null
        durationJob?.cancel()
        durationJob = null
        transmitWatchdogJob?.cancel()
        transmitWatchdogJob = null
        emergencyTickerJob?.cancel()
        emergencyTickerJob = null
        emergencyTtlJob?.cancel()
        emergencyTtlJob = null
        failedResetJob?.cancel()
        failedResetJob = null
        // Resetting publishedStartSeq to 0 while pttPressSeq keeps counting means no later press
        // is taken for one whose start was already sent.
        _pttStartElapsedMs.value = 0L
        _localPttActive.value = false
        _state.value = PttUiState.Idle
        publishedStartSeq = 0L
        // groupId is cleared before the disconnect, so checks that compare groupId with their own
        // group see it as gone.
        val currentGroupId = groupId; groupId = null
        // clearRememberedRoom: 清空 last_room_id。
        if (clearRememberedRoom) {
            try {
                TokenCache.setLastRoomId(getApplication<Application>(), "")
                Log.d(TAG, "onLeave cleared lastRoomId (groupId=$currentGroupId)")
            } catch (e: Exception) {
                Log.w(TAG, "onLeave clear lastRoomId failed: ${e.message}")
            }
        }
        // Disconnect comes last, after all local state is reset.
        liveKit.disconnect()
    }

    /**
     * 长按进度环更新（0.0→1.0）
     * progress: 0~1 进度，由 UI 层控制
     */
    fun updateEmergencyProgress(progress: Float) {
        // In emergency mode the progress stays at 1 until cancelEmergency; values are clamped, so
        // 1.3 becomes 1 and -0.2 becomes 0.
        if (!_emergencyMode.value) {
            // 还未触发，只更新视觉进度（不改变实际 state）
            _emergencyProgress.value = progress.coerceIn(0f, 1f)
        }
    }

    /**
     * 触发紧急广播模式。
     * - 进入紧急模式
     * - 记录广播开始时间
     * - 60s 后自动结束
     */
    fun triggerEmergency(location: EmergencyLocationSnapshot? = null) {
        if (_emergencyMode.value) return  // 防止重复触发

        // Wall-clock time, not elapsed time; the value goes to emergencyStartMs.
        val nowMs = System.currentTimeMillis()
        _emergencyMode.value = true
        _emergencyStartMs.value = nowMs
        _emergencyProgress.value = 1f

        // Key-down acknowledgement without waiting for LiveKit/network publication.
        playLocalTone(PttEvent.EMERGENCY_SELF, reason = "local_emergency_self_tone")

        // 通过 LiveKit 向全组广播紧急状态
        publishEmergencyStart(location)

        // Start a PTT press for the emergency broadcast
        onPress()

        // 倒计时 ticker：紧急模式期间每秒重写 emergencyStartMs
        emergencyTickerJob?.cancel()
        // Loops once a second while emergency mode is on; cancelEmergency also cancels it
        // directly.
        emergencyTickerJob = viewModelScope.launch {
            while (_emergencyMode.value) {
                delay(1_000L)
                _emergencyStartMs.value = _emergencyStartMs.value
            }
        }

        // 60s 后自动结束
        emergencyTtlJob?.cancel()
        // Ends the mode after EMERGENCY_TTL_MS (60 s); the same 60 goes into the start packet as
        // EMERGENCY_TTL_SECONDS.
        emergencyTtlJob = viewModelScope.launch {
            delay(EMERGENCY_TTL_MS)
            if (_emergencyMode.value) cancelEmergency()
        }
    }

    /**
     * 手动解除紧急广播模式
     */
    fun cancelEmergency() {
        // The early return means the TTL job and a manual cancel never both play the end tone or
        // send two end packets.
        if (!_emergencyMode.value) return
        _emergencyMode.value = false
        _emergencyProgress.value = 0f
        emergencyTickerJob?.cancel()
        emergencyTickerJob = null
        emergencyTtlJob?.cancel()
        emergencyTtlJob = null
        playLocalTone(PttEvent.EMERGENCY_END, reason = "local_emergency_end_tone")

        // 广播 clear 信号
        publishEmergencyEnd()
        // If emergency is cancelled while speaking, release the talk session
        if (_state.value is PttUiState.Speaking) onRelease()
    }

    /** 通过 LiveKit data channel 广播紧急开启信号 */
    private fun publishEmergencyStart(location: EmergencyLocationSnapshot? = null) {
        // The group id is taken now, while the user id is read from the token store inside a
        // coroutine, falling back to "unknown" when none is stored.
        val gid = groupId ?: return
        viewModelScope.launch {
            val userId = tokenStore.userIdFlow.first() ?: "unknown"
            liveKit.publishEmergency(gid, userId, EMERGENCY_TTL_SECONDS, location)
        }
    }

    /** 通过 LiveKit data channel 广播紧急解除信号 */
    private fun publishEmergencyEnd() {
        // Same pattern as the start packet; with no bound group nothing is sent.
        val gid = groupId ?: return
        viewModelScope.launch {
            val userId = tokenStore.userIdFlow.first() ?: "unknown"
            liveKit.publishEmergencyEnd(gid, userId)
        }
    }

    // ── PTT hold-to-talk ──────────────────────────────────────────────────────

    /**
     * Key-down: enters Speaking immediately; mic, floor and the start signal are
     * committed asynchronously for this press sequence.
     */
    fun onPress() {
        // Without a bound group a press is ignored silently, with no tone.
        val gid = groupId ?: return

        // Not CONNECTED: the press is rejected with the acquire-failed tone at priority 2, and
        // state is unchanged.
        if (connectionState.value != PttLiveKitManager.ConnState.CONNECTED) {
            Log.w(TAG, "[PttViewModel] ignored PTT press while connection=${connectionState.value}")
            playLocalTone(
                PttEvent.ACQUIRE_FAILED,
                priority = 2,
                reason = "local_acquire_failed_tone",
            )
            return
        }
        // Connected but the room is not ready for PTT: LiveKit is asked to recover the room, and
        // this press is rejected.
        if (!liveKit.isRoomReadyForPtt(gid)) {
            Log.w(TAG, "[PttViewModel] ignored PTT press while room is not ready for PTT groupId=$gid")
            liveKit.recoverActiveRoom("ptt_press_room_not_ready")
            playLocalTone(
                PttEvent.ACQUIRE_FAILED,
                priority = 2,
                reason = "local_acquire_failed_tone",
            )
            return
        }

        // Only a Listening, Idle (after a busy floor) or Failed state accepts a press, debounced
        // by PRESS_DEBOUNCE_MS.
        val current = _state.value
        // Speaking and Releasing reject presses, so a second press during a session or while a
        // release is still running is dropped.
        if (current !is PttUiState.Listening && current !is PttUiState.Idle && current !is PttUiState.Failed) return

        val now = System.currentTimeMillis()
        // Example: presses at 1 000 ms and 1 080 ms give 80 < 100, so the second is dropped and
        // lastPressMs stays 1 000.
        if (now - lastPressMs < PRESS_DEBOUNCE_MS) return
        lastPressMs = now
        failedResetJob?.cancel()
        failedResetJob = null

        // Only accepted presses bump the counter; making this press active turns every older press
        // stale for isPressStillActive.
        val pressSeq = ++pttPressSeq
        activePressSeq = pressSeq
        _localPttActive.value = false
        // Speaking is shown at key-down, before the floor is held, while _localPttActive stays
        // false until pressSetup confirms transmission.
        _state.value = PttUiState.Speaking
        _pttStartElapsedMs.value = 0L
        PttTimingProbe.mark("press_down", "seq" to pressSeq, "gid" to gid)
        Log.d(TAG, "[TX_READY] press_down seq=$pressSeq")

        // Setup runs in its own coroutine so onPress returns at once; it is kept in no job field,
        // so only the sequence guards stop it.
        viewModelScope.launch {
            // The hold gate spins in 25 ms steps while the press stays active, and
            // withTimeoutOrNull ends it after PressGatePolicy.HOLD_START_THRESHOLD_MS. A release
            // before that ends the loop early and the check below drops the press, so a tap
            // shorter than the threshold never acquires the floor.
            withTimeoutOrNull(PressGatePolicy.HOLD_START_THRESHOLD_MS) {
                while (isPressStillActive(pressSeq)) {
                    delay(25L)
                }
            }

            if (!isPressStillActive(pressSeq)) {
                Log.w(TAG, "[PttViewModel] dropped PTT press seq=$pressSeq before mic commit")
                return@launch
            }

            // Floor, microphone and start signal, in that order (pressSetup).
            pressSetup(pressSeq, gid)
            // A press that failed for any reason but a busy floor (which has its own reset) shows
            // Failed for FAILED_AUTO_RESET_MS, then returns to Listening.
            if (_state.value is PttUiState.Failed && failedResetJob == null) {
                failedResetJob = viewModelScope.launch { clearFailedStateAfterDelay(this@PttViewModel) }
            }
        }
    }

    /**
     * A press stays active only while it is the newest, has not been released (each release raises
     * releasedPressSeq to it) and the state is still Speaking; Failed, Releasing or Listening all
     * make it stale.
     */
    private fun isPressStillActive(pressSeq: Long): Boolean {
        return pressSeq == activePressSeq &&
            pressSeq > releasedPressSeq &&
            _state.value is PttUiState.Speaking
    }

    /**
     * Restores the preferred audio route before each tone so it plays on the chosen output;
     * reliable selects playEventReliably.
     */
    private fun playLocalTone(
        event: PttEvent,
        priority: Int = 1,
        reason: String,
        reliable: Boolean = false,
    ) {
        liveKit.restorePreferredAudioRoute(reason)
        if (reliable) {
            PttTonePlayer.playEventReliably(event, priority)
        } else {
            PttTonePlayer.playEvent(event, priority)
        }
    }

    /**
     * Key-up / CANCEL: stop the talk session, mute the mic, publish end or cancel,
     * and release the floor. If muting is not confirmed, the voice room is
     * disconnected for privacy and a silent restore is scheduled.
     */
    fun onRelease() {
        // Without a bound group, key-up does nothing, not even clear Speaking.
        val gid = groupId ?: return
        // The watchdog and its warning are cleared for every key-up, including from Failed and
        // from states that return below.
        transmitWatchdogJob?.cancel()
        transmitWatchdogJob = null
        _transmitProtectionWarning.value = false

        // From Failed, rearm immediately and run a fail-safe stop without publishing end.
        if (_state.value is PttUiState.Failed) {
            failedResetJob?.cancel()
            failedResetJob = null
            _state.value = PttUiState.Listening
            viewModelScope.launch {
                failSafeStopTransmission(gid, reason = "release_from_failed", publishEnd = false)
            }
            return
        }
        // Idle, Listening and Releasing ignore key-up, so a repeated release while Releasing is a
        // no-op.
        if (_state.value !is PttUiState.Speaking) return

        // Clear the local active flag before muting.
        _localPttActive.value = false
        // Marks the active press released even if pressSetup is still running, whose guards then
        // see it as stale and compensate.
        val pressSeq = activePressSeq
        val releaseSeq = ++pttReleaseSeq
        releasedPressSeq = maxOf(releasedPressSeq, pressSeq)
        // True only when pressSetup already sent the start for this press. Example:
        // publishedStartSeq 4 and pressSeq 5 give false, so peers get a cancel with reason
        // released_before_start instead of an end.
        val shouldPublishEnd = pressSeq <= publishedStartSeq

        PttTimingProbe.mark(
            "release_down",
            "seq" to releaseSeq,
            "lastPressSeq" to pressSeq,
            "gid" to gid,
            "shouldPublishEnd" to shouldPublishEnd,
        )

        viewModelScope.launch {
            // Releasing blocks new presses until the release finishes, and the three session jobs
            // are stopped first so none of them acts on the ending session.
            _state.value = PttUiState.Releasing
            heartbeatJob?.cancel()
            heartbeatJob = null
            durationJob?.cancel()
            durationJob = null
            transmitWatchdogJob?.cancel()
            transmitWatchdogJob = null

            try {
                try {
                    val muteError = Ref.ObjectRef<Throwable?>()
                    PttTimingProbe.mark(
                        "mic_mute_start",
                        "seq" to releaseSeq,
                        "lastPressSeq" to pressSeq,
                        "gid" to gid,
                    )
                    // withTimeoutOrNull yields null on timeout, so muteOk is true only when the
                    // mute returned within 800 ms and no error was captured. The Ref carries the
                    // error out of the lambda so a timeout (no error) can be told apart from a
                    // failure.
                    val muteOk = withTimeoutOrNull(MIC_SIDE_EFFECT_TIMEOUT_MS) {
                        this@PttViewModel.muteOk(muteError)
                    } == true && muteError.element == null
                    PttTimingProbe.mark(
                        "mic_mute_done",
                        "seq" to releaseSeq,
                        "lastPressSeq" to pressSeq,
                        "gid" to gid,
                        "ok" to muteOk,
                    )

                    // Mute confirmed: the end or cancel signal goes out, the floor is released,
                    // and only then does the state return to Listening with a release vibration.
                    if (muteOk) {
                        if (shouldPublishEnd) {
                            PttTimingProbe.mark(
                                "ptt_end_publish_start",
                                "seq" to releaseSeq,
                                "lastPressSeq" to pressSeq,
                                "gid" to gid,
                            )
                            // Waits for LiveKit's end publish; a 250 ms timeout or a false result
                            // gives published false, which is only logged.
                            val published = withTimeoutOrNull(PTT_END_PUBLISH_TIMEOUT_MS) {
                                endPublished(releaseSeq, pressSeq)
                            } == true
                            PttTimingProbe.mark(
                                "ptt_end_publish_done",
                                "seq" to releaseSeq,
                                "lastPressSeq" to pressSeq,
                                "gid" to gid,
                                "ok" to published,
                            )
                            if (!published) {
                                Log.w(TAG, "[PttViewModel] onRelease: ptt end data publish timeout/fail seq=$releaseSeq")
                            }
                        } else {
                            liveKit.publishPttCancel(
                                pressId = pressSeq,
                                releaseId = releaseSeq,
                                reason = "released_before_start",
                            )
                        }
                        PttTimingProbe.mark(
                            "floor_release_start",
                            "seq" to releaseSeq,
                            "lastPressSeq" to pressSeq,
                            "gid" to gid,
                        )
                        // An exception from the floor release lands in the outer catch, which
                        // disconnects and shows Failed.
                        repo.release(gid)
                        PttTimingProbe.mark(
                            "floor_release_done",
                            "seq" to releaseSeq,
                            "lastPressSeq" to pressSeq,
                            "gid" to gid,
                        )
                        _state.value = PttUiState.Listening
                        PttTimingProbe.mark(
                            "ui_listening_restored",
                            "seq" to releaseSeq,
                            "lastPressSeq" to pressSeq,
                            "gid" to gid,
                        )
                        vibrator.release()
                    } else {
                        // muteError null here means the mute did not answer within 800 ms;
                        // non-null means muteMic threw.
                        val reason = if (muteError.element == null) "麦克风关闭超时" else "麦克风关闭失败"
                        Log.e(TAG, "[PttViewModel] onRelease: $reason; disconnecting voice room for privacy", muteError.element)
                        try {
                            // Privacy first: the room is disconnected before any signal or floor
                            // release, and each later step is wrapped so one failure cannot skip
                            // the next.
                            liveKit.disconnect()
                        } catch (disconnect: Throwable) {
                            Log.w(TAG, "[PttViewModel] onRelease: privacy disconnect failed", disconnect)
                        }
                        // After the disconnect the end or cancel publish is still attempted,
                        // bounded by 250 ms, with failures only logged.
                        if (shouldPublishEnd) {
                            try {
                                withTimeoutOrNull(PTT_END_PUBLISH_TIMEOUT_MS) {
                                    publishReleaseState(this@PttViewModel, releaseSeq, pressSeq)
                                }
                            } catch (publishError: Throwable) {
                                Log.w(TAG, "[PttViewModel] onRelease: end publish after privacy disconnect failed", publishError)
                            }
                        } else {
                            try {
                                liveKit.publishPttCancel(
                                    pressId = pressSeq,
                                    releaseId = releaseSeq,
                                    reason = "released_before_start",
                                )
                            } catch (_: Throwable) {
                            }
                        }
                        try {
                            repo.release(gid)
                        } catch (releaseError: Throwable) {
                            Log.w(TAG, "[PttViewModel] onRelease: floor release after mute failure failed", releaseError)
                        }
                        // Failed carries the reason until the restore loop below reconnects the
                        // room and sets Listening.
                        _state.value = PttUiState.Failed("$reason，已断开语音以保护隐私")
                        _localPttActive.value = false
                        scheduleSilentRoomRestoreAfterPrivacyDisconnect(gid, "release_mute_failed")
                    }
                } catch (e: Exception) {
                    // Any other exception in the release path also disconnects for privacy and
                    // schedules a restore.
                    try {
                        liveKit.disconnect()
                    } catch (disconnect: Throwable) {
                        Log.w(TAG, "[PttViewModel] onRelease: privacy disconnect after release exception failed", disconnect)
                    }
                    _state.value = PttUiState.Failed("停止讲话失败，请重试")
                    _localPttActive.value = false
                    scheduleSilentRoomRestoreAfterPrivacyDisconnect(gid, "release_exception")
                }
            } finally {
                // Runs on every path, so the talk timer always returns to zero after a release.
                _pttStartElapsedMs.value = 0L
            }
        }
    }

    /**
     * Heartbeat every 25s while speaking; a rejection or repeated failures force a
     * fail-safe stop.
     */
    private fun startHeartbeat(gid: String) {
        // The first heartbeat goes out 25 s after the session became ready, then every 25 s while
        // the state stays Speaking.
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            var consecutiveFails = 0
            while (isActive && _state.value is PttUiState.Speaking) {
                delay(HEARTBEAT_INTERVAL_MS)
                // Rechecked after the wait, because a release during those 25 s must not send a
                // heartbeat.
                if (_state.value !is PttUiState.Speaking) break
                try {
                    val resp = repo.heartbeat(gid)
                    if (resp.ok) {
                        consecutiveFails = 0
                    } else {
                        // A response with ok false is a rejection: stop at once, signalling end or
                        // cancel to peers.
                        failSafeStopTransmission(gid, "heartbeat_rejected", publishEnd = true)
                        _state.value = PttUiState.Failed("讲话权限已失效，已强制释放")
                        _pttStartElapsedMs.value = 0L
                        break
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancelling heartbeatJob ends the loop instead of counting as a
                    // failure.
                    throw e
                } catch (e: Exception) {
                    // Example: four failures and then a success reset the count to 0, while five
                    // failures in a row force the stop on the fifth; a 403 stops it on the first.
                    consecutiveFails++
                    val reason = (e as? HttpException)
                        ?.takeIf { it.code() in TERMINAL_HEARTBEAT_HTTP_CODES }
                        ?.let { "heartbeat_rejected" }
                        ?: "heartbeat_failed"
                    if (reason == "heartbeat_rejected" || consecutiveFails >= MAX_HEARTBEAT_FAILS) {
                        failSafeStopTransmission(gid, reason, publishEnd = true)
                        _state.value = if (reason == "heartbeat_rejected") {
                            PttUiState.Failed("讲话权限已失效，已强制释放")
                        } else {
                            PttUiState.Failed("心跳连续 $consecutiveFails 次失败，被强制释放")
                        }
                        _pttStartElapsedMs.value = 0L
                        break
                    }
                }
            }
        }
    }

    /**
     * Used for leave, heartbeat loss and a release from Failed. Unlike onRelease it signals peers
     * before muting, always tries the floor release last even after a failed mute, and never
     * changes _state, so callers set it themselves.
     */
    private suspend fun failSafeStopTransmission(gid: String, reason: String, publishEnd: Boolean) {
        // Clear the local active flag before muting.
        val pressSeq = activePressSeq
        _localPttActive.value = false
        // Marking the press released makes any pressSetup still in flight see it as stale.
        val releaseSeq = ++pttReleaseSeq
        releasedPressSeq = maxOf(releasedPressSeq, pressSeq)
        durationJob?.cancel()
        durationJob = null
        transmitWatchdogJob?.cancel()
        transmitWatchdogJob = null
        if (publishEnd) {
            try {
                // Start never sent for this press gets a cancel; otherwise an end is awaited for
                // up to 250 ms.
                if (pressSeq > publishedStartSeq) {
                    liveKit.publishPttCancel(
                        pressId = pressSeq,
                        releaseId = releaseSeq,
                        reason = reason,
                    )
                } else {
                    withTimeoutOrNull(PTT_END_PUBLISH_TIMEOUT_MS) {
                        publishReleaseState(this@PttViewModel, releaseSeq, pressSeq)
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "[PttViewModel] fail-safe PTT end publish failed reason=$reason", e)
            }
        }
        PttTimingProbe.mark(
            "fail_safe_mic_mute_start",
            "seq" to releaseSeq,
            "lastPressSeq" to pressSeq,
            "gid" to gid,
            "reason" to reason,
        )
        val muteError = Ref.ObjectRef<Throwable?>()
        val muted = withTimeoutOrNull(MIC_SIDE_EFFECT_TIMEOUT_MS) {
            failSafeMuteOk(this@PttViewModel, muteError, reason)
        } == true
        // A timeout yields null and so muted false, and an error yields false as well, with the
        // cause kept in muteError for the log.
        val muteOk = muted && muteError.element == null
        PttTimingProbe.mark(
            "fail_safe_mic_mute_done",
            "seq" to releaseSeq,
            "lastPressSeq" to pressSeq,
            "gid" to gid,
            "reason" to reason,
            "ok" to muteOk,
        )
        // Unconfirmed mute follows the same privacy rule as onRelease: disconnect, then schedule a
        // silent restore.
        if (!muteOk) {
            Log.e(
                TAG,
                "[PttViewModel] fail-safe mute not confirmed reason=$reason; disconnecting voice room for privacy",
                muteError.element,
            )
            try {
                liveKit.disconnect()
            } catch (e: Throwable) {
                Log.w(TAG, "[PttViewModel] fail-safe privacy disconnect failed reason=$reason", e)
            }
            scheduleSilentRoomRestoreAfterPrivacyDisconnect(gid, "fail_safe_mute_failed_$reason")
        }
        try {
            // Attempted on every path, even after a privacy disconnect.
            repo.release(gid)
        } catch (e: Throwable) {
            Log.w(TAG, "[PttViewModel] fail-safe floor release failed reason=$reason", e)
        }
    }

    /**
     * Silently reconnects the current channel after a privacy disconnect, retrying with
     * backoff for up to [DIRECT_ROOM_RESTORE_MAX_ATTEMPTS] attempts while the channel
     * is still current.
     */
    private fun scheduleSilentRoomRestoreAfterPrivacyDisconnect(gid: String, reason: String) {
        // Only the bound group is restored, so a call for a group already left does nothing; a new
        // schedule replaces a running loop.
        if (groupId != gid) return
        roomRestoreJob?.cancel()
        roomRestoreJob = viewModelScope.launch {
            var attempt = 0
            // The loop also stops as soon as groupId changes, which leave or a new connect does.
            while (isActive && groupId == gid) {
                val nextAttempt = attempt + 1
                // Up to 12 attempts; this check runs before a 13th, after the 12th backoff wait,
                // and leaves a Failed state.
                if (nextAttempt > DIRECT_ROOM_RESTORE_MAX_ATTEMPTS) {
                    Log.w(TAG, "[RoomRestore] restore exhausted reason=$reason attempt=$nextAttempt groupId=$gid")
                    if (groupId == gid) {
                        _state.value = PttUiState.Failed("正在恢复频道，请稍后再试")
                    }
                    return@launch
                }
                // withTimeout throws on expiry and runCatching captures it, so a slow connect
                // counts as a failed attempt. Only CONNECTED ends the wait, so a FAILED state uses
                // the full 12 s.
                val restored = runCatching {
                    val token = repo.speakerToken(gid)
                    withTimeout(ROOM_ENTER_CONNECT_TIMEOUT_MS) {
                        restoreSilentRoom(token, gid)
                        liveKit.connectionState.first { it == PttLiveKitManager.ConnState.CONNECTED }
                    }
                }
                // runCatching also captures a CancellationException, so cancellation of
                // roomRestoreJob is caught here rather than counted as a failed attempt.
                if (!isActive) return@launch
                // Success returns the UI to Listening with the local flag off; the reconnect did
                // not show Connecting.
                if (restored.isSuccess) {
                    if (groupId == gid) {
                        _state.value = PttUiState.Listening
                        _localPttActive.value = false
                    }
                    Log.d(TAG, "[RoomRestore] restored current channel after privacy disconnect reason=$reason attempt=$nextAttempt")
                    return@launch
                }
                Log.w(TAG, "[RoomRestore] restore failed reason=$reason attempt=$nextAttempt: ${restored.exceptionOrNull()?.message}")
                if (groupId != gid) return@launch
                // Each failed attempt shows Failed and then waits 3, 6, 12 and from the fourth on
                // 15 s, so all twelve attempts together wait 3+6+12+9×15 = 156 s plus attempt
                // time.
                _state.value = PttUiState.Failed("正在恢复频道，请稍后重试")
                delay(roomRestoreRetryDelayMs(nextAttempt))
                attempt = nextAttempt
            }
        }
    }

    /** Backoff: 3s, 6s, 12s, then a 15s cap. */
    private fun roomRestoreRetryDelayMs(attempt: Int): Long {
        // Steps are capped at 6 before shifting, so the multiplier is at most 32 and the 15 s cap
        // applies after it. Example: attempt 3 gives 1 shl 2 = 4 and 12 000 ms; attempt 4 gives 8
        // × 3 000 = 24 000, capped to 15 000.
        val steps = attempt.coerceAtMost(ROOM_RESTORE_RETRY_DELAY_CAP_ATTEMPTS.coerceAtLeast(0))
        val multiplier = if (steps > 1) 1L shl (steps - 1) else 1L
        return (multiplier * PRIVACY_DISCONNECT_RESTORE_RETRY_MS).coerceAtMost(ROOM_RESTORE_RETRY_DELAY_MAX_MS)
    }

    /** Start the transmit-protection watchdog for [pressSeq] when a limit is configured. */
    private fun startTransmitWatchdog(pressSeq: Long) {
        // Clears the old watchdog and warning even when protection is off, so an earlier press's
        // warning never carries over.
        transmitWatchdogJob?.cancel()
        _transmitProtectionWarning.value = false
        val limitSec = transmitProtectionSeconds ?: return
        transmitWatchdogJob = viewModelScope.launch {
            transmitWatchdog(limitSec, pressSeq)
        }
    }

    /** Update _pttStartElapsedMs every 200ms so the talk timer is visible to the user. */
    private fun startDurationTicker() {
        durationJob?.cancel()
        // Counts from when setup finished, so the hold gate and setup time are not in the
        // displayed duration.
        val holdStartMs = System.currentTimeMillis()
        _pttStartElapsedMs.value = 0L
        durationJob = viewModelScope.launch {
            // Ends by itself once the state leaves Speaking; release also cancels it.
            while (isActive && _state.value is PttUiState.Speaking) {
                _pttStartElapsedMs.value = System.currentTimeMillis() - holdStartMs
                delay(200L)
            }
        }
    }

    /**
     * 承接 onPress setup 阶段：acquire → unmute → publishPttState(start)。
     */
    private suspend fun PttViewModel.pressSetup(pressSeq: Long, gid: String) {
        // Flags for the catch below: txSetupStarted once the floor is held (so it is released),
        // and txPublished as soon as the unmute is confirmed, before any start is sent (so the mic
        // is muted).
        var txSetupStarted = false
        var txPublished = false
        try {
            PttTimingProbe.mark("floor_acquire_start", "seq" to pressSeq, "gid" to gid)
            // A response without ok or without a token is a refusal handled here, not an
            // exception.
            val acquire = repo.acquire(gid)
            if (!acquire.ok || acquire.token == null) {
                _localPttActive.value = false
                val reason = acquire.reason ?: "抢麦失败"
                _state.value = PttUiState.Failed(reason)
                playLocalTone(
                    event = PttEvent.ACQUIRE_FAILED,
                    priority = 2,
                    reason = "local_acquire_failed_tone"
                )
                // A reason containing the busy text gets a denial vibration and its own 2 s timer
                // back to Idle, where presses are accepted; setting failedResetJob keeps onPress
                // from adding the 1.5 s reset.
                if (reason.contains("麦已被占")) {
                    vibrator.denied()
                    failedResetJob = viewModelScope.launch {
                        delay(2000)
                        val s = _state.value
                        if (s is PttUiState.Failed && s.reason.contains("麦已被占")) {
                            _state.value = PttUiState.Idle
                        }
                    }
                }
                return
            }
            txSetupStarted = true
            PttTimingProbe.mark("floor_acquired", "seq" to pressSeq, "gid" to gid)
            Log.d(TAG, "[TX_READY] floor_acquired seq=$pressSeq")
            // Releases the floor after an unmute timeout and shows Failed only while the press is
            // still current, so an already released press keeps the state its release set.
            suspend fun releaseAndFinish() {
                runCatching { repo.release(gid) }
                    .onFailure { Log.w(TAG, "[PttViewModel] unmute timeout cleanup release failed", it) }
                if (isPressStillActive(pressSeq)) {
                    _state.value = PttUiState.Failed("开麦超时")
                }
                _pttStartElapsedMs.value = 0L
            }
            // 按下-松开极快时，acquire 期间整个 press 已被 stale → 不要去 unmute（防麦被开着）
            // 也不要 publishPttState(true)；直接释放 floor 收工。否则会出现"用户已松开，麦还热着"。
            if (!isPressStillActive(pressSeq)) {
                runCatching { repo.release(gid) }
                    .onFailure { Log.w(TAG, "[PttViewModel] stale acquire cleanup release failed", it) }
                if (_state.value is PttUiState.Releasing) {
                    _state.value = PttUiState.Listening
                }
                return
            }
            PttTimingProbe.mark("mic_unmute_start", "seq" to pressSeq, "gid" to gid)
            // unmuteOk returns true once unmuteMic returns, so null means the 800 ms ran out; an
            // exception goes to the catch below.
            val unmuted = withTimeoutOrNull(800L) {
                unmuteOk(this@pressSetup)
            }
            if (unmuted != true) {
                PttTimingProbe.mark("mic_unmute_timeout", "seq" to pressSeq, "gid" to gid)
                Log.w(TAG, "[PttViewModel] unmute timeout seq=$pressSeq, cleanup floor and fail safely")
                _localPttActive.value = false
                // LiveKit is asked to recover the room before the floor is released.
                liveKit.recoverActiveRoom("ptt_mic_unmute_timeout")
                releaseAndFinish()
                return
            }
            PttTimingProbe.mark("mic_unmute_done", "seq" to pressSeq, "gid" to gid)
            Log.d(TAG, "[TX_READY] mic_unmuted seq=$pressSeq")
            txPublished = true
            // 二次 guard：unmute 期间用户可能已松开或 press 被新 press 顶替，此时补 mute 并收工。
            if (!isPressStillActive(pressSeq)) {
                // No start was sent yet, so peers need no cancel; if this mute throws, the room is
                // disconnected and a restore scheduled.
                runCatching { liveKit.muteMic() }
                    .onFailure { e ->
                        Log.e(
                            TAG,
                            "[PttViewModel] stale unmute compensation mute failed; " +
                                "disconnecting voice room for privacy",
                            e
                        )
                        runCatching { liveKit.disconnect() }
                            .onFailure { d ->
                                Log.w(TAG, "[PttViewModel] stale unmute compensation privacy disconnect failed", d)
                            }
                        scheduleSilentRoomRestoreAfterPrivacyDisconnect(gid, "stale_unmute_compensation_mute_failed")
                    }
                return
            }
            // The start carries pressSeq as its id, and raising publishedStartSeq makes the later
            // release send an end instead of a cancel.
            liveKit.publishPttState(true, pressId = pressSeq)
            publishedStartSeq = maxOf(publishedStartSeq, pressSeq)
            PttTimingProbe.mark("ptt_start_publish_queued", "seq" to pressSeq, "gid" to gid)
            Log.d(TAG, "[TX_READY] ptt_start_published seq=$pressSeq")

            // publish 后再过一次 guard：press 已 stale 时本地麦必须补 mute，并给对端补发 cancel，
            // 避免“用户已松开但本地还热着”。
            if (!isPressStillActive(pressSeq)) {
                // The compensation gets its own release id and marks the press released so later
                // checks agree it is over.
                val compensationReleaseSeq = ++pttReleaseSeq
                releasedPressSeq = maxOf(releasedPressSeq, pressSeq)
                runCatching {
                    liveKit.publishPttCancel(
                        pressId = pressSeq,
                        releaseId = compensationReleaseSeq,
                        reason = "stale_after_start"
                    )
                }
                    .onFailure { Log.w(TAG, "[PttViewModel] stale ptt start compensation publish cancel failed", it) }
                runCatching { liveKit.muteMic() }
                    .onFailure { e ->
                        Log.e(
                            TAG,
                            "[PttViewModel] stale ptt start compensation mute failed; " +
                                "disconnecting voice room for privacy",
                            e
                        )
                        runCatching { liveKit.disconnect() }
                            .onFailure { d ->
                                Log.w(TAG, "[PttViewModel] stale ptt start compensation privacy disconnect failed", d)
                            }
                        scheduleSilentRoomRestoreAfterPrivacyDisconnect(gid, "stale_ptt_start_compensation_mute_failed")
                    }
                return
            }

            // Only now is the press known to be transmitting: local flag, ready tone (reliable
            // once after a direct-call return), Speaking again and a press vibration.
            _localPttActive.value = true
            val txToneReliable = reliableAcquireToneAfterDirectReturn
            if (txToneReliable) reliableAcquireToneAfterDirectReturn = false
            playLocalTone(
                event = PttEvent.ACQUIRE,
                reason = "local_acquire_tone",
                reliable = txToneReliable
            )
            Log.d(TAG, "[TX_READY] tx_ready_tone seq=$pressSeq")
            _state.value = PttUiState.Speaking
            vibrator.press()

            // The three session jobs start only after a fully successful setup; each one ends when
            // the state leaves Speaking or on release.
            startTransmitWatchdog(pressSeq)
            startHeartbeat(gid)
            startDurationTicker()
        } catch (e: Exception) {
            // 自身失败也得释放可能拿着的 floor。
            if (txSetupStarted) {
                // Floor release is best effort; its failure is only logged.
                runCatching { repo.release(gid) }
                    .onFailure { Log.w(TAG, "[PttViewModel] onPress: release floor after failed tx setup failed", it) }
            }
            if (txPublished) {
                // The mic is muted only when the unmute had been confirmed; if that mute throws,
                // the room is disconnected and restored as in the guards above.
                runCatching { liveKit.muteMic() }
                    .onFailure { muteErr ->
                        Log.e(
                            TAG,
                            "[PttViewModel] onPress: mute after failed tx setup failed; " +
                                "disconnecting voice room for privacy",
                            muteErr
                        )
                        runCatching { liveKit.disconnect() }
                            .onFailure { d ->
                                Log.w(TAG, "[PttViewModel] onPress: privacy disconnect after failed tx setup failed", d)
                            }
                        scheduleSilentRoomRestoreAfterPrivacyDisconnect(gid, "press_setup_mute_failed")
                    }
            }
            // Only an unreleased press shows Failed, because a released one already has its state
            // set by onRelease; txSetupStarted picks the message, the first when the floor was
            // held and the second when acquire itself threw.
            if (pressSeq > releasedPressSeq) {
                _localPttActive.value = false
                // Floor held but the unmute threw: LiveKit is asked to recover the room.
                if (txSetupStarted && !txPublished) {
                    liveKit.recoverActiveRoom("ptt_mic_unmute_failed")
                }
                _state.value = PttUiState.Failed(if (txSetupStarted) "开麦失败，请重试" else "抢麦异常，请重试")
            }
        }
    }

    /**
     * Runs inside enterJob. Leaving the previous group passes cancelEnterJob = false, since
     * leaveInternal would otherwise cancel enterJob, which is this coroutine. The group is bound
     * and Listening shown before the token request.
     */
    private suspend fun enterGroupJob(
        viewModel: PttViewModel,
        previousGroupId: String?,
        groupId: String,
        surfaceConnecting: Boolean,
    ) {
        if (previousGroupId != null && previousGroupId != groupId) {
            viewModel.leaveInternal(cancelEnterJob = false)
        }
        viewModel.groupId = groupId
        viewModel._localPttActive.value = false
        viewModel._state.value = PttUiState.Listening
        try {
            val token = viewModel.repo.speakerToken(groupId)
            // Only the connect is bounded by 12 s; the token request before it is not.
            withTimeout(12_000) {
                connectWithToken(viewModel, surfaceConnecting, token, groupId)
            }
        } catch (e: Exception) {
            // A withTimeout expiry is caught and shown as Failed, while cancellation of enterJob
            // itself by a newer connect or leave is rethrown here instead of overwriting the
            // state.
            currentCoroutineContext().ensureActive()
            // Only an explicit membership rejection forgets the remembered room; other errors keep
            // it.
            if (e.isExplicitMembershipRejection()) {
                TokenCache.clearLastRoomId(viewModel.getApplication<Application>())
            }
            viewModel._state.value = PttUiState.Failed("进入频道失败，请重试")
        }
    }

    /**
     * Both branches call connectAsSpeaker; the first relies on that call's own default for
     * surfaceConnecting and the second passes false.
     */
    private suspend fun connectWithToken(
        viewModel: PttViewModel,
        surfaceConnecting: Boolean,
        token: String,
        groupId: String,
    ) {
        // Without surface connecting, the speaker joins without showing Connecting.
        if (surfaceConnecting) {
            viewModel.liveKit.connectAsSpeaker(token, groupId)
        } else {
            viewModel.liveKit.connectAsSpeaker(token, groupId, surfaceConnecting = false)
        }
    }

    private suspend fun PttViewModel.restoreSilentRoom(token: String, gid: String) {
        // Reconnects as a speaker without showing Connecting; the mic stays off until a press.
        liveKit.connectAsSpeaker(token, gid, surfaceConnecting = false)
    }

    /**
     * Returns true whenever it returns; a failing unmuteMic throws out to pressSetup's catch, and
     * a slow one is cut off by the caller's 800 ms timeout.
     */
    private suspend fun unmuteOk(viewModel: PttViewModel): Boolean {
        viewModel.pttMutex.withLock {
            viewModel.liveKit.unmuteMic()
        }
        return true
    }

    /**
     * Turns a muteMic error into false plus muteFailure, so the caller can tell a failure from a
     * timeout; cancellation is rethrown so withTimeoutOrNull can end the wait.
     */
    private suspend fun PttViewModel.muteOk(muteFailure: Ref.ObjectRef<Throwable?>): Boolean {
        val result = runCatching {
            pttMutex.withLock { liveKit.muteMic() }
        }
        result.exceptionOrNull()?.let { e ->
            if (e is CancellationException) throw e
            muteFailure.element = e
            Log.w("PttViewModel", "[PttViewModel] onRelease: mute before floor release failed", e)
        }
        return result.isSuccess
    }

    /**
     * Same contract as muteOk, with the fail-safe reason in the log.
     */
    private suspend fun failSafeMuteOk(
        viewModel: PttViewModel,
        muteFailure: Ref.ObjectRef<Throwable?>,
        reason: String,
    ): Boolean {
        return runCatching {
            viewModel.pttMutex.withLock {
                viewModel.liveKit.muteMic()
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            muteFailure.element = error
            Log.w("PttViewModel", "[PttViewModel] fail-safe mute failed reason=$reason", error)
        }.isSuccess
    }

    /**
     * Suspends for LiveKit's end publish result; onRelease bounds it to 250 ms.
     */
    private suspend fun PttViewModel.endPublished(releaseSeq: Long, lastPressSeq: Long): Boolean =
        liveKit.publishPttStateAwait(active = false, releaseId = releaseSeq, lastPressId = lastPressSeq)

    /**
     * Same call as endPublished, taking the view model as a parameter; used on the
     * privacy-disconnect and fail-safe paths.
     */
    private suspend fun publishReleaseState(
        viewModel: PttViewModel,
        releaseSeq: Long,
        lastPressSeq: Long,
    ): Boolean {
        return viewModel.liveKit.publishPttStateAwait(
            active = false,
            releaseId = releaseSeq,
            lastPressId = lastPressSeq,
        )
    }

    /**
     * Example: a 60 s limit gives the warning tone at 55 s and auto-release at 60 s, and 120 s
     * gives 115 s and 120 s. Both points recheck the press, so a release in between ends the
     * watchdog quietly.
     */
    private suspend fun PttViewModel.transmitWatchdog(maxSeconds: Int, pressSeq: Long) {
        val warningLeadMs = 5_000L
        val warningAt = ((maxSeconds - 5).coerceAtLeast(0) * 1000L)
        delay(warningAt)
        if (!isPressStillActive(pressSeq)) return
        _transmitProtectionWarning.value = true
        playLocalTone(PttEvent.TRANSMIT_WARNING, 2, "local_transmit_warning_tone")
        delay(warningLeadMs)
        if (!isPressStillActive(pressSeq)) return

        Log.w("PttViewModel", "[PttViewModel] transmit watchdog auto-release seq=$pressSeq")
        // onRelease cancels transmitWatchdogJob, which is this coroutine, but the release work
        // runs in its own viewModelScope coroutine and carries on.
        onRelease()
    }

    /**
     * Waits 1.5 s, then resets only a state that is still Failed, leaving a newer press or
     * Listening alone.
     */
    private suspend fun clearFailedStateAfterDelay(viewModel: PttViewModel) {
        delay(1500)
        if (viewModel._state.value is PttUiState.Failed) {
            viewModel._state.value = PttUiState.Listening
        }
    }

    /**
     * Observes LiveKit room connection state and releases the local PTT if needed.
     */
    private class PttConnStateCollector(
        private val viewModel: PttViewModel,
    ) : FlowCollector<ConnState> {
        /**
         * Any value other than CONNECTED while Speaking counts as a drop and ends the talk
         * session.
         */
        override suspend fun emit(value: ConnState) {
            if (value != ConnState.CONNECTED && viewModel._state.value is PttUiState.Speaking) {
                Log.w("PttViewModel", "[PttViewModel] connection changed to $value while transmitting; releasing local PTT")
                viewModel.onRelease()
            }
        }
    }

    /**
     * Forwards media-session action flows into the state machine.
     */
    private class PttMediaActionCollector(
        private val viewModel: PttViewModel,
    ) : FlowCollector<PttMediaSessionAction> {
        /**
         * Media-session Press and Release pass through the same gates as UI presses, including the
         * debounce and the hold gate.
         */
        override suspend fun emit(value: PttMediaSessionAction) {
            when (value) {
                PttMediaSessionAction.Press -> viewModel.onPress()
                PttMediaSessionAction.Release -> viewModel.onRelease()
            }
        }
    }

    /**
     * Only the local jobs and the local flag are reset here; viewModelScope is cancelled on clear,
     * which also stops the collectors and any restore loop.
     */
    override fun onCleared() {
        heartbeatJob?.cancel()
        durationJob?.cancel()
        transmitWatchdogJob?.cancel()
        emergencyTickerJob?.cancel()
        emergencyTtlJob?.cancel()
        failedResetJob?.cancel()
        _localPttActive.value = false
    }
}

/**
 * DEFAULT_SPEAKER counts as a speaker route too.
 */
private fun AudioRoutePreference.isSpeakerRoute(): Boolean =
    this == AudioRoutePreference.SPEAKER || this == AudioRoutePreference.DEFAULT_SPEAKER
