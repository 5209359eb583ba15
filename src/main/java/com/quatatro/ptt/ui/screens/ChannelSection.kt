/*
 * Holds one titled list of channel groups and whether to show a manage action.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.data.dto.GroupDto

data class ChannelSection(
    val title: String,
    val groups: List<GroupDto>,
    val showManageAction: Boolean,
)
