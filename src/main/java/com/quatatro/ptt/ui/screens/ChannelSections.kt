package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.data.dto.GroupDto

const val B093_OFFICIAL_PUBLIC_CHANNEL_NAME = "官方公共频道"

fun B093BuildChannelSections(
    groups: List<GroupDto>,
    currentUserId: String?,
): List<B093ChannelSection> {
    // The official channel is matched by exact name and kept out of both other sections.
    val official = groups.filter { it.name == B093_OFFICIAL_PUBLIC_CHANNEL_NAME }
    // With a null user this section stays empty. Either ownerId or createdBy counts.
    val owned = groups.filter { group ->
        group.name != B093_OFFICIAL_PUBLIC_CHANNEL_NAME &&
            currentUserId != null &&
            (group.ownerId == currentUserId || group.createdBy == currentUserId)
    }
    val owner = groups.filter { group ->
        group.name != B093_OFFICIAL_PUBLIC_CHANNEL_NAME &&
            !owned.contains(group)
    }
    // Sections keep this fixed order, and empty ones are dropped.
    return listOf(
        B093ChannelSection("官方频道", official, showManageAction = false),
        B093ChannelSection("我管理的频道", owned, showManageAction = true),
        B093ChannelSection("我加入的频道", owner, showManageAction = false),
    ).filter { it.groups.isNotEmpty() }
}

fun B093HasPersonalChannels(
    groups: List<GroupDto>,
    currentUserId: String?,
): Boolean {
    return groups.any { group ->
        group.name != B093_OFFICIAL_PUBLIC_CHANNEL_NAME
    }
}
