/*
 * Splits a channel list into labelled sections and reports whether any non-official channel
 * exists. Official-named groups come first, then groups the user owns or created, which is the
 * only section with a manage action, then all the rest; empty sections are dropped.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.data.dto.GroupDto

const val OFFICIAL_PUBLIC_CHANNEL_NAME = "官方公共频道"

fun BuildChannelSections(
    groups: List<GroupDto>,
    currentUserId: String?,
): List<ChannelSection> {
    val official = groups.filter { it.name == OFFICIAL_PUBLIC_CHANNEL_NAME }
    // With a null user id nothing counts as owned, so all non-official groups fall into the last
    // section.
    val owned = groups.filter { group ->
        group.name != OFFICIAL_PUBLIC_CHANNEL_NAME &&
            currentUserId != null &&
            (group.ownerId == currentUserId || group.createdBy == currentUserId)
    }
    val owner = groups.filter { group ->
        group.name != OFFICIAL_PUBLIC_CHANNEL_NAME &&
            !owned.contains(group)
    }
    return listOf(
        ChannelSection("官方频道", official, showManageAction = false),
        ChannelSection("我管理的频道", owned, showManageAction = true),
        ChannelSection("我加入的频道", owner, showManageAction = false),
    ).filter { it.groups.isNotEmpty() }
}

fun HasPersonalChannels(
    groups: List<GroupDto>,
    currentUserId: String?,
): Boolean {
    return groups.any { group ->
        group.name != OFFICIAL_PUBLIC_CHANNEL_NAME
    }
}
