/*
 * Supplies the current speaker token for recovery, returning null while direct-call voice
 * isolation is active.
 */
package com.quatatro.ptt.ui.screens

internal class SpeakerTokenRecoveryProvider(
    private val scope: RoomScreenScope,
) : suspend () -> String? {

    override suspend fun invoke(): String? {
        return if (scope.directCallVoiceIsolated) null else scope.pttVm.currentSpeakerTokenForRecovery()
    }
}
