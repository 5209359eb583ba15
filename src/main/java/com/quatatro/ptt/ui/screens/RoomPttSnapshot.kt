/*
 * Bundles channel state, remote and local audio levels and spectra, connection details, audio
 * routing and emergency progress into one immutable value. Most fields are fixed at creation.
 * liveState and liveChannelLocalPressing are Compose State holders, read when accessed, so they
 * can differ from state and channelLocalPressing.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.State
import com.quatatro.ptt.data.livekit.AudioRoutePreference
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.data.livekit.PttRemoteMetadata
import com.quatatro.ptt.vm.PttUiState
import io.livekit.android.room.participant.ConnectionQuality

/**
 * The generated equals and hashCode compare remoteSpectrum and localSpectrum by array reference,
 * so snapshots holding distinct arrays with equal contents are unequal.
 */
data class RoomPttSnapshot(
    val state: PttUiState,
    val liveState: State<PttUiState>,
    val channelLocalPressing: Boolean,
    val liveChannelLocalPressing: State<Boolean>,
    val remoteSpeaker: String?,
    val remotePttActive: Boolean,
    val remoteLevel: Float,
    val localLevel: Float,
    val localVuLevel: Float,
    val networkQuality: ConnectionQuality,
    val remoteMetadata: PttRemoteMetadata?,
    val remoteSpectrum: FloatArray,
    val localSpectrum: FloatArray,
    val remoteParticipantCount: Int,
    val connState: PttLiveKitManager.ConnState,
    val channelPttReady: Boolean,
    val isSpeakerphoneOn: Boolean,
    val audioRoutePreference: AudioRoutePreference,
    val pttDuration: Long,
    val transmitProtectionWarning: Boolean,
    val rttMs: Long?,
    val emergencyMode: Boolean,
    val emergencyProgress: Float,
    val emergencyStartMs: Long
)
