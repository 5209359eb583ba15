/*
 * Draws a home screen for each user role. Four public entry points each pass a fixed Role to
 * RoleScreen. RoleScreen looks up a title, menu label, icon and action list from roleConfig, then
 * draws a header row above a scrolling list of action rows. Taps leave this code only through
 * callbacks: the header label calls onOpenMenu, and each row passes its own label string to
 * onEnterPttRoom. Nothing here holds state, so the output depends only on the role and the theme
 * values.
 */
package com.quatatro.ptt.ui.role

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quatatro.ptt.data.model.Role
import com.quatatro.ptt.ui.theme.AppSpacing
import com.quatatro.ptt.ui.theme.InstrumentColors

/**
 * The four public screens differ only in the Role they pass, so any change to layout or behavior
 * belongs in RoleScreen rather than in these wrappers.
 */
@Composable
fun PlatformAdminScreen(
    onEnterPttRoom: (String) -> Unit,
    onOpenGroupDetail: (String) -> Unit,
    onOpenMenu: () -> Unit,
) {
    RoleScreen(
        role = Role.PlatformAdmin,
        onEnterPttRoom = onEnterPttRoom,
        onOpenGroupDetail = onOpenGroupDetail,
        onOpenMenu = onOpenMenu,
    )
}

@Composable
fun TenantAdminScreen(
    onEnterPttRoom: (String) -> Unit,
    onOpenGroupDetail: (String) -> Unit,
    onOpenMenu: () -> Unit,
) {
    RoleScreen(
        role = Role.TenantAdmin,
        onEnterPttRoom = onEnterPttRoom,
        onOpenGroupDetail = onOpenGroupDetail,
        onOpenMenu = onOpenMenu,
    )
}

@Composable
fun ChannelAdminScreen(
    onEnterPttRoom: (String) -> Unit,
    onOpenGroupDetail: (String) -> Unit,
    onOpenMenu: () -> Unit,
) {
    RoleScreen(
        role = Role.ChannelAdmin,
        onEnterPttRoom = onEnterPttRoom,
        onOpenGroupDetail = onOpenGroupDetail,
        onOpenMenu = onOpenMenu,
    )
}

@Composable
fun MemberScreen(
    onEnterPttRoom: (String) -> Unit,
    onOpenGroupDetail: (String) -> Unit,
    onOpenMenu: () -> Unit,
) {
    RoleScreen(
        role = Role.Member,
        onEnterPttRoom = onEnterPttRoom,
        onOpenGroupDetail = onOpenGroupDetail,
        onOpenMenu = onOpenMenu,
    )
}

@Composable
fun RoleScreen(
    role: Role,
    onEnterPttRoom: (String) -> Unit,
    onOpenGroupDetail: (String) -> Unit,
    onOpenMenu: () -> Unit,
) {
    // roleConfig builds a fresh RoleConfig on every recomposition, and nothing is remembered
    // between frames.
    val config = roleConfig(role)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(InstrumentColors.bg)
            .padding(AppSpacing.space4),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clip comes before background, so the surface color is painted inside the 40dp circle
            // instead of a square.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(InstrumentColors.surface),
                contentAlignment = Alignment.Center
            ) {
                // A null content description marks the icon as decorative, and the title text
                // beside it carries the meaning.
                Icon(config.icon, null, tint = InstrumentColors.green)
            }
            Spacer(modifier = Modifier.size(AppSpacing.space3))
            Text(
                text = config.title,
                color = InstrumentColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            // The weighted spacer takes all the row width that is left over, which pushes the menu
            // label to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                modifier = Modifier.clickable(onClick = onOpenMenu),
                text = "≡ ${config.menuLabel}",
                color = InstrumentColors.green,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(modifier = Modifier.height(AppSpacing.space4))
        // Rows are laid out in the order of config.actions, with space2 between neighbours.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(AppSpacing.space2)) {
            items(config.actions) { action ->
                RoleActionRow(text = action) {
                    // The callback receives the on-screen label itself, not an id. For example,
                    // tapping the first PlatformAdmin row sends the first string in that role's
                    // action list, so renaming a label changes what the receiver gets.
                    onEnterPttRoom(action)
                }
            }
        }
    }
}

/**
 * when is used here as an expression, so it must cover every Role. Adding a role will not compile
 * until it gets a branch here.
 */
private fun roleConfig(role: Role): RoleConfig = when (role) {
    Role.PlatformAdmin -> RoleConfig(
        title = "Platform Admin",
        menuLabel = "跨租户",
        icon = Icons.Filled.AdminPanelSettings,
        actions = listOf("租户管理", "全局频道", "审计日志", "系统设置"),
    )
    Role.TenantAdmin -> RoleConfig(
        title = "Tenant Admin",
        menuLabel = "本租户",
        icon = Icons.Filled.Settings,
        actions = listOf("租户用户", "租户频道", "租户设置"),
    )
    Role.ChannelAdmin -> RoleConfig(
        title = "Channel Admin",
        menuLabel = "本频道",
        icon = Icons.Filled.Group,
        actions = listOf("频道成员", "频道设置", "频道公告"),
    )
    Role.Member -> RoleConfig(
        title = "Member",
        menuLabel = "频道",
        icon = Icons.Filled.Person,
        actions = listOf("我的频道", "最近留言", "历史播放"),
    )
}

@Composable
private fun RoleActionRow(text: String, onClick: () -> Unit) {
    // Modifier order matters here: background and clickable come before padding, so both the fill
    // and the touch target cover the padded area and not just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(InstrumentColors.surface)
            .clickable(onClick = onClick)
            .padding(AppSpacing.space3),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = text, color = InstrumentColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
    }
}
