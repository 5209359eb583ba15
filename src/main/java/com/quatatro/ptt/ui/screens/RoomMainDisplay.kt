/*
 * Holds the group name, identity label, online and total counts, ring size and nested PTT and talk
 * values shown together.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.ui.unit.Dp

internal data class RoomMainDisplay(
    val groupName: String,
    val channelIdentityLabel: String,
    val onlineCount: Int,
    val totalCount: Int,
    val showChannelEmpty: Boolean,
    val ringSize: Dp,
    val ptt: RoomPttDisplay,
    val talk: RoomTalkDisplay,
    val talkTime: String,
)
