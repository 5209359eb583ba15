/*
 * Holds the room screen's overlay and interaction state as Compose snapshot state, so any
 * composable that reads a property recomposes when it changes. Most fields start false or null on
 * every construction. Drive mode and PTT press mode are instead seeded once from their preference
 * stores, using the Context passed in. The class only holds values: nothing here writes back to
 * the preference stores or clears pending actions.
 */
package com.quatatro.ptt.ui.screens

import android.content.Context
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * RoomOverlayState
 *
 * Holds the UI state for the room screen:
 *   - dialog/sheet show-hide flags (13 bool states)
 *   - memberSheetMode enum
 *   - emergencySlideDragging + driveModeEnabled + pttPressMode
 *   - channelMuted
 *   - pendingChannelSwitch + pendingBottomAction + pendingDangerAction
 *   - emergencyDisabledDialog
 */
@Stable
class RoomOverlayState(context: Context) {

    // ── 13 show-hide flags ─────────────────────────────────────────────────
    var showToneSettings             by mutableStateOf(false)
    var showProfileSheet             by mutableStateOf(false)
    var showMoreMenu                 by mutableStateOf(false)
    var showChannelSheet             by mutableStateOf(false)
    var showCreateChannel            by mutableStateOf(false)
    var showJoinChannel              by mutableStateOf(false)
    var showMembersSheet             by mutableStateOf(false)
    var showInviteSheet              by mutableStateOf(false)
    var showTransmitProtectionSheet  by mutableStateOf(false)
    var showOwnerExitConfirm         by mutableStateOf(false)
    var showTransferOwner            by mutableStateOf(false)
    var showSpeakerSheet             by mutableStateOf(false)
    var showNetworkSheet             by mutableStateOf(false)

    // ── Pending ownership transfer ─────────────────────────────────────────
    var pendingTransferUserId        by mutableStateOf<String?>(null)

    // ── Member sheet mode + drag + drive ───────────────────────────────────
    var memberSheetMode              by mutableStateOf(MemberSheetMode.MEMBERS)
    var emergencySlideDragging       by mutableStateOf(false)

    // Initial values come from the stored preferences.
    private val driveModeEnabledState = mutableStateOf(DriveModePreferenceStore.get(context))
    var driveModeEnabled: Boolean
        get() = driveModeEnabledState.value
        set(value) { driveModeEnabledState.value = value }

    /**
     * Uses the same pattern as drive mode: the stored value is read once, and the setter changes
     * only the snapshot state.
     */
    private val pttPressModeState = mutableStateOf(PttPressModePreferenceStore.get(context))
    var pttPressMode: PttPressMode
        get() = pttPressModeState.value
        set(value) { pttPressModeState.value = value }

    /**
     * Unlike the two preference-backed values, mute is not restored and always starts unmuted.
     */
    var channelMuted                 by mutableStateOf(false)

    // ── Pending action state ───────────────────────────────────────────────
    var pendingChannelSwitch         by mutableStateOf<PendingChannelSwitch?>(null)
    /**
     * Null means nothing is waiting; each pending slot holds at most one value, so assigning a new
     * one replaces the previous.
     */
    var pendingBottomAction          by mutableStateOf<PendingAction?>(null)
    var pendingDangerAction          by mutableStateOf<PendingDangerAction?>(null)

    // ── Emergency disabled dialog ──────────────────────────────────────────
    var emergencyDisabledDialog      by mutableStateOf<String?>(null)
}
