package com.quatatro.ptt.ui.diagnostics

/**
 * The diagnostics page: the backend version line, the microphone check and whether a recorded
 * sample can be played back.
 */
data class DiagnosticsUiState(
    val versionText: String = "正在读取…",
    val microphoneCheck: MicrophoneCheckState = MicrophoneCheckState.Idle,
    val canReplay: Boolean = false,
)
