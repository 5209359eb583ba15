/*
 * Shows a group's members sheet and its parts. MembersSheet forwards every argument, under
 * different parameter names, to MembersSheetContent, and by default supplies a Hilt-provided view
 * model. IsSameDisplayMember decides whether a member's display name refers to the signed-in
 * account. MemberRow draws one list row: a status dot, a name and detail column, and optional
 * trailing text.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.quatatro.ptt.data.dto.GroupMemberDto
import com.quatatro.ptt.ui.theme.AppColors
import com.quatatro.ptt.vm.MembersViewModel

/**
 * Members sheet composable; delegates to [MembersSheetContent], backed by a
 * Hilt-provided [MembersViewModel] by default.
 */
@Composable
fun MembersSheet(
    groupId:              String,
    mode:                 MemberSheetMode,
    accountDisplay:       String?,
    onlineCount:          Int,
    totalCount:           Int,
    localPressing:        Boolean,
    remoteSpeaker:        String?,
    connectionStatus:     String,
    currentUserId:        String?,
    onAddClick:      () -> Unit,
    onRequestClick:  () -> Unit,
    onClose:         () -> Unit,
    model:           MembersViewModel = hiltViewModel(),
    onPrivateVoiceCall: (GroupMemberDto) -> Unit = {},
    onMembershipChanged: () -> Unit = {},
) {
    // Each outer name maps to an inner one; for example, localPressing becomes isSpeaking,
    // remoteSpeaker becomes currentSpeakerName, and model becomes vm.
    MembersSheetContent(
        groupId = groupId,
        mode = mode,
        currentUserName = accountDisplay,
        onlineCount = onlineCount,
        totalCount = totalCount,
        isSpeaking = localPressing,
        currentSpeakerName = remoteSpeaker,
        currentUserId = currentUserId,
        onInvite = onAddClick,
        onJoinRequests = onRequestClick,
        onClose = onClose,
        vm = model,
        onDirectCall = onPrivateVoiceCall,
        onMembersChanged = onMembershipChanged
    )
}

/**
 * Matches a member to the account display string, either by a case-insensitive equal name or by
 * digit suffixes. For example, account "+1 555 0123 4567" gives digits "155501234567", and name
 * "Phone 01234567" gives "01234567". Both have at least four digits, and the first ends with the
 * second, so the result is true.
 */
internal fun IsSameDisplayMember(member: GroupMemberDto, accountDisplay: String?): Boolean {
    val account = accountDisplay?.trim().orEmpty()
    // A null or blank account never matches, even when the member's name is also blank.
    if (account.isBlank()) return false
    val name = member.displayName.trim()
    if (name.equals(account, ignoreCase = true)) return true
    val accountDigits = account.filter { it.isDigit() }
    val nameDigits = name.filter { it.isDigit() }
    // The suffix test works in either direction. The four-digit minimum on both sides stops short
    // numbers, such as "Room 7", from matching.
    return accountDigits.length >= 4 &&
        nameDigits.length >= 4 &&
        (accountDigits.endsWith(nameDigits) || nameDigits.endsWith(accountDigits))
}

// ── Individual member row ────────────────────────────────────────────────────

@Composable
internal fun MemberRow(
    name:         String,
    detail:       String,
    selected:     Boolean,
    online:       Boolean = selected,
    trailingText: String? = null,
    onClick:      (() -> Unit)? = null,
) {
    // The row always uses the dark palette, whatever the current theme.
    val theme = AppColors.dark
    // A selected row gets a tinted background and a 1dp border. The clickable is applied before
    // the padding, so the padded edge also reacts to taps, and rows without onClick are not
    // clickable. The minimum height of 48dp keeps short rows a usable tap size.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(
                if (selected) Color(0x1D45D07A) else Color.Transparent,
                RoundedCornerShape(6.dp),
            )
            .border(
                width = if (selected) 1.dp else 0.dp,
                color = if (selected) Color(0x6645D07A) else Color.Transparent,
                shape = RoundedCornerShape(6.dp),
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Online defaults to selected unless the caller passes it. A member who is not online gets
        // a fixed muted color instead of theme.statusRx.
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(if (online) theme.statusRx else Color(0xFF7D756B), CircleShape),
        )
        // The weight gives this column all leftover width, so the trailing text keeps its natural
        // size while the name and detail each shrink to one ellipsized line.
        Column(Modifier.weight(1f)) {
            Text(name, color = theme.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(detail, color = theme.textSecondary, fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        if (trailingText != null) {
            Text(trailingText, color = theme.accentSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
