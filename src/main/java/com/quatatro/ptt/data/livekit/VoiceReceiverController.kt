package com.quatatro.ptt.data.livekit

/**
 * Log requests on the receiving side. An explicit request is marked in the diagnostic events; no
 * sender requests are queued in this app, so ingesting only records the pass.
 */
class VoiceReceiverController(private val diagnosticRingBuffer: DiagnosticRingBuffer) {
    fun armExplicitLogRequestMarker(reason: String, actorId: String, channelId: String?) {
        diagnosticRingBuffer.record("log_request_marker reason=$reason actor=$actorId channel=$channelId")
    }

    fun ingestPendingSenderLogRequests(source: String, maxAgeMillis: Long) {
        diagnosticRingBuffer.record("sender_log_requests_ingest source=$source maxAgeMs=$maxAgeMillis")
    }
}
