package com.quatatro.ptt.data.livekit

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Receiver-side voice handling of a bound room, with the manager's bounded sends. Handed to
 * [LiveKitRoomLifecycleHandler.bindRoom].
 */
internal class LiveKitVoiceReceiverHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val diagnosticRingBuffer: DiagnosticRingBuffer,
    private val voiceReceiverController: VoiceReceiverController,
    private val publishReliableData: (ByteArray, String) -> Unit,
    private val publishReliableSuspendData: suspend (ByteArray, String) -> Boolean,
    private val publishReliableDataCritical: (ByteArray, String) -> Unit,
    private val publishLogUpload: (ByteArray, String) -> Unit,
    private val channelId: () -> String?,
)
