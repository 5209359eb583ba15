package com.quatatro.ptt.data.livekit

import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.room.Room
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.InternalSerializationApi
import livekit.org.webrtc.EglBase

@OptIn(InternalSerializationApi::class)
@Singleton
class PttLiveKitManager
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
        applicationScope: CoroutineScope,
        private val diagnosticRingBuffer: DiagnosticRingBuffer,
        private val voiceReceiverController: VoiceReceiverController,
    ) : RoomListener {
        private val scope: CoroutineScope = applicationScope
        private var room: Room? = null
        // Keyed by Room identity, not equality. Entries are removed through dropRoomGeneration in
        // the lifecycle handler.
        private val roomGenerations = IdentityHashMap<Room, Long>()
        private var activeRoomGeneration: Long = 0L
        @Volatile private var connectRequestGeneration: Long = 0L
        private val roomProbeLifecycleEpoch = AtomicLong(0)

        private val _connectionState = MutableStateFlow(ConnState.IDLE)
        private val _remoteParticipantCount = MutableStateFlow(0)
        private val _currentRttMs = MutableStateFlow<Long?>(null)

        private var directCallVoiceIsolation = false
        private var forceReconnectOnRecovery = false
        private var networkRecoveryJob: Job? = null
        private var networkRecoveryAttemptInFlight = false
        private var networkRecoveryReconnectInFlight = false
        private var lastNetworkRecoveredToneMs = 0L
        var onReconnected: (() -> Unit)? = null

        @Volatile private var pendingMuteDisconnectIgnores = 0
        @Volatile private var lastMuteDisconnectIgnoreArmMs = 0L

        // DataPacket events
        private val _dataPacketEvents = MutableSharedFlow<DataPacketEvent>(extraBufferCapacity = 64)
        // current() returns the most recently constructed manager.
        init { instance = this }

        fun start() {
            BranchHardeningEvidence.write(context)
            Log.i("PttLiveKitManager", "manager_started")
            voiceReceiverController.armExplicitLogRequestMarker(
                reason = "app_startup",
                actorId = "app",
                channelId = null,
            )
            // Pending sender log requests older than 5 minutes (300000 ms) are not ingested. This
            // runs on the IO dispatcher.
            scope.launch(Dispatchers.IO) {
                voiceReceiverController.ingestPendingSenderLogRequests(
                    source = "app_startup",
                    maxAgeMillis = 5 * 60_000L,
                )
            }
            logBattery("manager_start")
        }

        private data class EventPersistenceContext(
            val generation: Long,
            val channelId: String,
            val callId: String,
        )

        // A snapshot of the room, its generation and the lifecycle epoch, taken before a probe and
        // compared after it.
        private data class RoomProbeTarget(
            val room: Room,
            val generation: Long,
            val lifecycleEpoch: Long,
        )

        enum class ConnState {
            IDLE,
            CONNECTING,
            CONNECTED,
            RECONNECTING,
            DISCONNECTED,
            FAILED,
        }

        // HEALTHY and UNHEALTHY describe the probed room. STALE means the room the result belongs
        // to is no longer current.
        private enum class RoomHealthProbeOutcome {
            HEALTHY,
            UNHEALTHY,
            STALE,
        }

        private val connectionStateListeners = PersistentRegistry<(ConnState) -> Unit>()
        private val rejoinSuccessHandlers = PersistentRegistry<() -> Unit>()

        // Listeners are grouped by owner, and removal drops every listener registered for that
        // owner.
        fun addConnectionStateListener(owner: LifecycleOwner, listener: (ConnState) -> Unit) {
            connectionStateListeners.add(owner, listener)
        }
        fun removeConnectionStateListener(owner: Any) =
            connectionStateListeners.removeAllFor(owner)

        fun addRejoinSuccessHandler(owner: LifecycleOwner, handler: () -> Unit) {
            rejoinSuccessHandlers.add(owner, handler)
        }
        fun removeRejoinSuccessHandler(owner: Any) = rejoinSuccessHandlers.removeAllFor(owner)

        @Suppress("ktlint:standard:property-naming")
        private var rttPollerJob: Job? = null
        private val rttPollGeneration = AtomicLong(0)

        // The generation is bumped and the RTT reset to null, so currentRttMs reads null whenever
        // no poller is running.
        private fun stopRttPoller() {
            rttPollGeneration.incrementAndGet()
            rttPollerJob?.cancel()
            rttPollerJob = null
            _currentRttMs.value = null
        }

        // Stale ignores are expired before counting, so a new arm never stacks on a count that
        // should already have lapsed.
        private fun armMuteDisconnectIgnore() {
            val now = System.currentTimeMillis()
            expireStaleMuteDisconnectIgnores(now)
            pendingMuteDisconnectIgnores += 1
            lastMuteDisconnectIgnoreArmMs = now
            Log.d("PttLiveKitManager", "[MuteDisconnectIgnore] armed pending=$pendingMuteDisconnectIgnores")
        }

        private fun consumeMuteDisconnectIgnore(): Boolean {
            expireStaleMuteDisconnectIgnores(System.currentTimeMillis())
            if (pendingMuteDisconnectIgnores <= 0) return false
            pendingMuteDisconnectIgnores -= 1
            Log.d("PttLiveKitManager", "[MuteDisconnectIgnore] consumed pending=$pendingMuteDisconnectIgnores")
            return true
        }

        // Pending ignores do not time out one by one. Once more than 6000 ms pass since the latest
        // arm, the whole count drops to zero. For example, two arms at t and a consume at t+7000
        // returns false.
        private fun expireStaleMuteDisconnectIgnores(now: Long) {
            if (pendingMuteDisconnectIgnores <= 0) return
            if (now - lastMuteDisconnectIgnoreArmMs <= MUTE_DISCONNECT_IGNORE_TIMEOUT_MS) return
            Log.w(
                "PttLiveKitManager",
                "[MuteDisconnectIgnore] expired stale pending=$pendingMuteDisconnectIgnores",
            )
            pendingMuteDisconnectIgnores = 0
        }

        private fun scheduleNetworkRecovery(delayMs: Long = 2000L) {
            // In direct-call isolation the source channel is left alone, unless
            // forceReconnectOnRecovery was set by the lifecycle handler.
            if (directCallVoiceIsolation && !forceReconnectOnRecovery) {
                Log.d("PttLiveKitManager", "[DirectCallIsolation] skip source channel network recovery delayMs=$delayMs")
                return
            }
            val active = networkRecoveryJob
            if (active?.isActive == true) {
                // While a watchdog is active, a new request is dropped unless it asks for an
                // immediate run (delay 0) and no attempt or reconnect is in flight. Only in that
                // case is the waiting watchdog replaced.
                if (networkRecoveryAttemptInFlight || networkRecoveryReconnectInFlight || delayMs != 0L) {
                    Log.d(
                        "PttLiveKitManager",
                        "[NetSwitch] recovery watchdog already active; skip duplicate schedule delayMs=$delayMs" +
                            " attemptInFlight=$networkRecoveryAttemptInFlight reconnectInFlight=$networkRecoveryReconnectInFlight",
                    )
                    return
                }
                // An immediate request replaces a watchdog that is still waiting out its delay.
                Log.d("PttLiveKitManager", "[NetSwitch] accelerating delayed recovery watchdog")
                networkRecoveryJob?.cancel()
            }
            networkRecoveryJob = scope.launch {
                if (delayMs > 0) delay(delayMs)
                // With no room there is nothing to probe, so the watchdog ends without arming
                // recovery.
                if (room == null) return@launch
                // Two tries, spaced NETWORK_RECOVERY_DELAY_MS apart. Each try captures a fresh
                // target, so a room swapped in between is the one probed. Having no connected
                // current room counts as a failed try.
                val ok = ReliableProbePolicy.succeedsWithin(2, NETWORK_RECOVERY_DELAY_MS) { attempt ->
                    val currentTarget = captureRoomProbeTarget() ?: return@succeedsWithin false
                    probeConnectedRoomHealth(currentTarget, "network_recovery_probe_$attempt")
                }
                if (!ok) {
                    Log.w("PttLiveKitManager", "[NetSwitch] room health probe failed twice after network recovery")
                    diagnosticRingBuffer.record("probe_failed_recovery")
                    armForegroundRecovery("probe_failed_recovery")
                }
            }
        }

        // Unlike scheduleNetworkRecovery, the target is captured once. Foreground recovery is
        // armed only if that same room, generation and epoch are still current and connected.
        private fun probeConnectedRoomAfterNetworkAvailable(reason: String) {
            scope.launch {
                val currentTarget = captureRoomProbeTarget() ?: return@launch
                val ok = ReliableProbePolicy.succeedsWithin(2, NETWORK_AVAILABLE_PROBE_DELAY_MS) {
                    probeConnectedRoomHealth(currentTarget, reason)
                }
                if (!ok && isCurrentRoomProbeTarget(currentTarget)) {
                    Log.w("PttLiveKitManager", "[NetSwitch] connected room probe failed after network available, forcing recovery")
                    armForegroundRecovery("${reason}_probe_failed")
                }
            }
        }

        // At most one reconnected notification per 5000 ms. A second call 3000 ms after the first
        // is dropped, and one 6000 ms after is delivered.
        private fun notifyReconnectedOnce(reason: String) {
            val now = System.currentTimeMillis()
            if (now - lastNetworkRecoveredToneMs < NETWORK_RECOVERED_TONE_COOLDOWN_MS) {
                Log.d("PttLiveKitManager", "[NetSwitch] suppress duplicate reconnected tone reason=$reason")
                return
            }
            lastNetworkRecoveredToneMs = now
            onReconnected?.invoke()
        }

        // Attempt is clamped to 1..6, and the delay doubles from 3000 ms and is capped at 15000
        // ms. Attempt 1 gives 3000, 2 gives 6000, 3 gives 12000, and 4 or more gives 15000. Zero
        // or negative attempts give 3000.
        private fun networkRecoveryRetryDelayMs(attempt: Int): Long =
            (NETWORK_RECOVERY_DELAY_MS * (1L shl (attempt.coerceIn(1, 6) - 1))).coerceAtMost(
                NETWORK_RECOVERY_MAX_DELAY_MS,
            )

        private fun refreshRemoteParticipantCount(reason: String) {
            _remoteParticipantCount.value = room?.remoteParticipants?.size ?: 0
            Log.d("PttLiveKitManager", "[Participants] refresh reason=$reason count=${_remoteParticipantCount.value}")
        }

        // Returns null until bindRoom has recorded the room's generation, and for any room whose
        // generation is not the active one. The epoch is read at capture so later lifecycle bumps
        // can be detected.
        private fun captureRoomProbeTarget(requireConnected: Boolean = true): RoomProbeTarget? {
            if (requireConnected && _connectionState.value != ConnState.CONNECTED) return null
            val target = room ?: return null
            val generation = roomGenerations[target] ?: return null
            return if (generation == activeRoomGeneration) {
                RoomProbeTarget(
                    room = target,
                    generation = generation,
                    lifecycleEpoch = roomProbeLifecycleEpoch.get(),
                )
            } else {
                null
            }
        }

        // A target is current only if all of these still hold: the same Room instance, its
        // recorded generation unchanged, the active generation unchanged, the lifecycle epoch not
        // bumped, and, when required, the state still CONNECTED.
        private fun isCurrentRoomProbeTarget(
            target: RoomProbeTarget,
            requireConnected: Boolean = true,
        ): Boolean =
            room === target.room &&
                roomGenerations[target.room] == target.generation &&
                activeRoomGeneration == target.generation &&
                roomProbeLifecycleEpoch.get() == target.lifecycleEpoch &&
                (!requireConnected || _connectionState.value == ConnState.CONNECTED)

        private suspend fun probeConnectedRoomHealth(reason: String): Boolean =
            probeConnectedRoomHealthOutcome(reason) == RoomHealthProbeOutcome.HEALTHY

        // Connection is not required, so a room that is reconnecting can still be probed. STALE
        // marks a result whose room was replaced or whose epoch changed during the probe, so
        // callers do not act on it.
        private suspend fun probeConnectedRoomHealthOutcome(reason: String): RoomHealthProbeOutcome {
            val target = captureRoomProbeTarget(requireConnected = false)
                ?: return RoomHealthProbeOutcome.UNHEALTHY
            val ok = probeConnectedRoomHealth(target, reason)
            if (!isCurrentRoomProbeTarget(target, requireConnected = false)) {
                Log.d("PttLiveKitManager", "[RoomHealthProbe] ignore stale watchdog result reason=$reason")
                return RoomHealthProbeOutcome.STALE
            }
            return if (ok) RoomHealthProbeOutcome.HEALTHY else RoomHealthProbeOutcome.UNHEALTHY
        }

        private suspend fun probeConnectedRoomHealth(
            target: RoomProbeTarget,
            reason: String,
        ): Boolean =
            runCatching {
                // A one-byte packet on the reliable data channel serves as the health probe.
                val payload = byteArrayOf(0x7e)
                // A failed or timed-out publish goes through error() so it reaches the same
                // failure path as a thrown exception.
                if (!publishReliableDataBounded(target.room, payload, reason)) {
                    error("reliable data probe timed out or failed")
                }
                Log.d("PttLiveKitManager", "[RoomHealthProbe] reliable data channel ok reason=$reason")
                true
            }.getOrElse { err ->
                if (err is CancellationException) throw err
                Log.w(
                    "PttLiveKitManager",
                    "[RoomHealthProbe] reliable data channel failed reason=$reason: ${err.message}",
                )
                false
            }

        private val dataPacketListeners = PersistentRegistry<(DataPacketEvent) -> Unit>()

        fun addDataPacketListener(owner: LifecycleOwner, listener: (DataPacketEvent) -> Unit) {
            dataPacketListeners.add(owner, listener)
        }
        fun removeDataPacketListener(owner: Any) = dataPacketListeners.removeAllFor(owner)

        // With DROP_OLDEST and a 64-slot buffer, tryEmit never fails. When full, the oldest
        // message is discarded instead.
        private val handshakeMessages =
            MutableSharedFlow<HandshakeMessageEvent>(
                extraBufferCapacity = 64,
                onBufferOverflow = BufferOverflow.DROP_OLDEST,
            )

        // The helpers read room through lambdas on each call, so they always see the current room,
        // not the one present at construction.
        private val reliableTransport = ReliableLiveKitDataTransport(
            resolveRoom = { room },
            captureProbeTarget = { captureRoomProbeTarget(requireConnected = true) },
            isCurrentProbeTarget = { target -> isCurrentRoomProbeTarget(target, requireConnected = true) },
            diagnosticRingBuffer = diagnosticRingBuffer,
            scope = scope,
        )

        private val connectLogger =
            LiveKitConnectLogger(
                context = context,
                scope = scope,
                resolveRoom = { room },
                publishChannelStatus = { status -> publishReliableDataAsyncBounded(status, "channel_status") },
            )

        private val voiceReceiverHandler = LiveKitVoiceReceiverHandler(
            scope = scope,
            context = context,
            diagnosticRingBuffer = diagnosticRingBuffer,
            voiceReceiverController = voiceReceiverController,
            publishReliableData = { bytes, reason -> publishReliableDataAsyncBounded(bytes, reason) },
            publishReliableSuspendData = { bytes, reason -> publishReliableDataBounded(bytes, reason) },
            publishReliableDataCritical = { bytes, reason -> publishReliableDataCriticalAsyncBounded(bytes, reason) },
            publishLogUpload = { request, reason -> publishLogUploadReliable(request, reason) },
            channelId = { connectLogger.channelId },
        )

        private val lifecycleHandler = LiveKitRoomLifecycleHandler(
            scope = scope,
            context = context,
            diagnosticRingBuffer = diagnosticRingBuffer,
            connectionState = _connectionState,
            remoteParticipantCount = _remoteParticipantCount,
            rttState = _currentRttMs,
            dataPacketEvents = _dataPacketEvents,
            resolveRoom = { room },
            clearRoomReference = { room = null },
            dropRoomGeneration = { r -> roomGenerations.remove(r) },
            bumpLifecycleEpoch = { roomProbeLifecycleEpoch.incrementAndGet() },
            connectedRoomTarget = { captureRoomProbeTarget(requireConnected = false) },
            connectAllPunActive = connectLogger::isAllPun,
            stopRttPoller = ::stopRttPoller,
            scheduleNetworkRecovery = ::scheduleNetworkRecovery,
            probeConnectedRoomAfterNetworkAvailable = ::probeConnectedRoomAfterNetworkAvailable,
            refreshParticipantCount = ::refreshRemoteParticipantCount,
            probeRoomHealthOutcome = { reason -> probeConnectedRoomHealthOutcome(reason) },
            forceReconnectOnRecovery = { reason -> forceReconnectOnRecovery = true },
            networkRecoveryJobActive = { networkRecoveryJob?.isActive == true },
            setReconnectingForRecovery = {
                networkRecoveryJob?.cancel()
                networkRecoveryJob = null
                _connectionState.value = ConnState.RECONNECTING
            },
            reconnectLoop = ::reconnectLoop,
            consumeMuteDisconnectIgnore = { consumeMuteDisconnectIgnore() },
            muteDisconnectIgnoreTimeoutMillis = MUTE_DISCONNECT_IGNORE_TIMEOUT_MS,
        )

        private fun bindRoom(newRoom: Room) {
            lifecycleHandler.bindRoom(
                newRoom = newRoom,
                voiceReceiverHandler = voiceReceiverHandler,
                rttPollerSetter = { job -> rttPollerJob = job },
                probeConnectedRoomHealth = ::probeConnectedRoomHealth,
            )
            // The generation is recorded only after the lifecycle handler has bound the room.
            // Until then, probe targets for this room resolve to null.
            roomGenerations[newRoom] = activeRoomGeneration
        }

        val connectionState: StateFlow<ConnState> get() = _connectionState
        val remoteParticipantCount: StateFlow<Int> get() = _remoteParticipantCount
        val currentRttMs: StateFlow<Long?> get() = _currentRttMs

        // ── Callback (external event/state notification) ─────────────────────────
        var onDisconnectedCallback: ((reasonCode: Int) -> Unit)? = null
        var onChannelForceDisconnectedCallback: (() -> Unit)? = null
        var onChannelOfflineCallback: (() -> Unit)? = null

        init {
            handshakeMessages.onEach { event ->
                when (event.message) {
                    is HandshakeMessage.Status -> {
                        handshakeMessages.tryEmit(event)
                    }
                    is HandshakeMessage.Notify -> {
                        Log.d(
                            "PttLiveKitManager",
                            "[HandshakeNotify] reason=${event.message.reason} disconnectReason=${event.message.disconnectReason}",
                        )
                        // The participants are snapshotted before filtering. A sender matches by
                        // either sid or identity.
                        val participants = room?.remoteParticipants?.values?.toList().orEmpty()
                        participants
                            .filter { participant ->
                                participant.sid.value == event.senderSid || participant.identity?.value == event.senderSid
                            }
                            .forEach { participant ->
                                Log.i("PttLiveKitManager", "[HandshakeNotify] disconnecting sender=${event.senderSid} reason=${event.message.reason}")
                                (room?.localParticipant as? io.livekit.android.room.participant.LocalParticipant)?.removeSubscribedParticipant(participant)
                            }
                    }
                    is HandshakeMessage.E2eKey -> Unit
                }
            }.launchIn(scope)
        }

        companion object {
            private const val MUTE_DISCONNECT_IGNORE_TIMEOUT_MS = 6_000L
            private const val NETWORK_RECOVERED_TONE_COOLDOWN_MS = 5_000L
            private const val NETWORK_RECOVERY_DELAY_MS = 3_000L
            private const val NETWORK_RECOVERY_MAX_DELAY_MS = 15_000L
            private const val NETWORK_AVAILABLE_PROBE_DELAY_MS = 500L

            /** Process-wide latest manager. */
            @Volatile
            private var instance: PttLiveKitManager? = null

            /** Test seam for the process-wide EglBase factory. */
            internal var processEglBaseFactoryForTest: (() -> EglBase)? = null

            fun current(): PttLiveKitManager? = instance
        }
    }
