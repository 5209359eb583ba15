/*
 * Shows exactly one role-specific screen, chosen by matching the given role. Each screen gets the
 * same three callbacks unchanged: two that take a String and one with no argument.
 */
package com.quatatro.ptt.ui.role

import androidx.compose.runtime.Composable
import com.quatatro.ptt.data.model.Role

@Composable
fun RoleGuard(
    role: Role,
    onEnterPttRoom: (String) -> Unit,
    onOpenGroupDetail: (String) -> Unit,
    onOpenMenu: () -> Unit,
) {
    when (role) {
        Role.PlatformAdmin -> PlatformAdminScreen(onEnterPttRoom, onOpenGroupDetail, onOpenMenu)
        Role.TenantAdmin -> TenantAdminScreen(onEnterPttRoom, onOpenGroupDetail, onOpenMenu)
        Role.ChannelAdmin -> ChannelAdminScreen(onEnterPttRoom, onOpenGroupDetail, onOpenMenu)
        Role.Member -> MemberScreen(onEnterPttRoom, onOpenGroupDetail, onOpenMenu)
    }
}
