package com.quatatro.ptt.vm

/** The 1:1 direct-call lifecycle. */
sealed interface DirectCallUiState {
    /**
     * The only state that carries no data, so no call id, peer or group can be read from it.
     */
    data object Idle : DirectCallUiState
    /** An outbound invite was sent; waiting on the callee. */
    data class Calling(
        val callId: String,
        val targetName: String,
        val sourceGroupId: String,
        val conversationId: String,
    ) : DirectCallUiState
    /** An incoming direct call is ringing. */
    data class Incoming(
        val callId: String,
        val callerName: String,
        val sourceGroupId: String,
        val conversationId: String,
    ) : DirectCallUiState
    /** The call is connecting to the peer. */
    data class Connecting(
        val callId: String,
        val peerName: String,
        val sourceGroupId: String,
        val conversationId: String,
    ) : DirectCallUiState
    /** The call is active. */
    data class Active(
        val callId: String,
        val conversationId: String,
        val peerName: String,
        val sourceGroupId: String,
        val idleWarning: Boolean = false,
    ) : DirectCallUiState
    /** The call is over. */
    data class Ended(
        val reason: String,
        val peerName: String? = null,
    ) : DirectCallUiState

    /** Local teardown of the call is in progress. */
    data class Releasing(
        val reason: String,
        val peerName: String? = null,
    ) : DirectCallUiState

    /** A previously active call is being withdrawn and handed back to its
     * source group. */
    data class Returning(
        val callId: String,
        val sourceGroupId: String,
        val reason: String,
        val peerName: String? = null,
        val failureMessage: String? = null,
    ) : DirectCallUiState

    /**
     * Unlike Returning, this keeps only a message. No call id, peer name or source group survives
     * in this state, so nothing here can be used to hand the call back to its group.
     */
    data class Failed(val message: String) : DirectCallUiState
}
