/*
 * Renders the profile screen from ProfileViewModel state: it triggers a load on first composition,
 * then shows a spinner, an error card or an editable form depending on the ProfileUiState variant.
 * Nickname and note edits live in local Compose state seeded from the loaded profile, and reach
 * the view model only when the save button is pressed. The saved and accountDeleted flags of the
 * Ready state are turned into caller callbacks through LaunchedEffect, so navigation stays with
 * the caller. ProfileInfoRow draws the fixed label and value cards above the editable fields.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.quatatro.ptt.ui.components.TextField
import com.quatatro.ptt.ui.identity.IdentityDisplay
import com.quatatro.ptt.vm.ProfileUiState
import com.quatatro.ptt.vm.ProfileViewModel

@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onProfileSaved: () -> Unit = {},
    onAccountDeleted: () -> Unit = {},
    returnLabel: String = "返回对讲",
    onSecondaryAction: (() -> Unit)? = null,
    logout: (() -> Unit)? = null,
    vm: ProfileViewModel = hiltViewModel(),
) {
    // Keyed on Unit, so load runs once each time this screen enters composition, not on every
    // recomposition; leaving and coming back loads again.
    LaunchedEffect(Unit) { vm.load() }
    // Each new state emitted by the view model recomposes the screen.
    val s by vm.state.collectAsState()

    // heightIn caps the shell at 620dp and verticalScroll lets taller content scroll inside that
    // cap; background comes before padding, so the padded margin is painted too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 620.dp)
            .background(Color(0xFF070707))
            .padding(horizontal = 16.dp, vertical = 18.dp)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .testTag("b093-profile-shell"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("个人资料", color = Color(0xFFFFF8ED), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("管理昵称、身份备注和账号安全。", color = Color(0xFFAAA197), fontSize = 12.sp)
        }
        if (onSecondaryAction != null) {
            TextButton(onClick = onSecondaryAction, modifier = Modifier.fillMaxWidth()) { Text("返回聊天") }
        }
        // Binding the delegated value to a local val lets the branches below smart-cast to Error
        // and Ready.
        when (val state = s) {
            ProfileUiState.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = Color(0xFFFF9D24))
            is ProfileUiState.Error -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0x14F04438), RoundedCornerShape(8.dp))
                        .border(1.dp, Color(0x44F04438), RoundedCornerShape(8.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("资料暂时无法加载", color = Color(0xFFFFF8ED), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("资料加载失败，请稍后重试。", color = Color(0xFFFFC464), fontSize = 13.sp)
                    Text(state.message, color = Color(0xFFAAA197), fontSize = 11.sp)
                    Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text(returnLabel) }
                }
            }
            is ProfileUiState.Ready -> {
                val p = state.profile
                // Keyed on saved, so onProfileSaved fires when saved becomes true, including when
                // Ready first appears already saved; it does not fire again while saved stays
                // true, only after it drops to false and rises again.
                LaunchedEffect(state.saved) {
                    if (state.saved) onProfileSaved()
                }
                // Keyed on userId and the server value, so the field resets to the loaded value
                // when a different profile or a changed nickname arrives, discarding any unsaved
                // typing; a null nickname starts as an empty field.
                var nickname by remember(p.userId, p.nickname) { mutableStateOf(p.nickname ?: "") }
                var vehicleNumber by remember(p.userId, p.vehicleNumber) { mutableStateOf(p.vehicleNumber ?: "") }

                // Same one-shot pattern as the saved effect: onAccountDeleted runs each time
                // accountDeleted turns true.
                LaunchedEffect(state.accountDeleted) {
                    if (state.accountDeleted) onAccountDeleted()
                }

                ProfileInfoRow("平台号", IdentityDisplay.formatPlatformId(p.platformId))
                // A blank phone shows a fixed placeholder instead of an empty value.
                ProfileInfoRow("账号", p.phone.ifBlank { "已登录" })
                ProfileInfoRow("角色", IdentityDisplay.roleLabel(p.role))
                TextField(
                    value = nickname,
                    onValueChange = { nickname = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "昵称（可修改）",
                )
                TextField(
                    value = vehicleNumber,
                    onValueChange = { vehicleNumber = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "身份备注（可修改）",
                    placeholder = "如车辆、岗位、线路或调度备注",
                )

                // The saved message takes precedence, so an error is shown only while saved is
                // false.
                if (state.saved) {
                    Text("资料已保存", color = Color(0xFF25D366), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                } else if (state.error != null) {
                    Text(state.error ?: "", color = Color(0xFFF04438), fontSize = 12.sp)
                }
                // Sends the current local field values, not the profile's; disabling the button
                // while saving blocks a second submit until the view model reports the first one
                // finished.
                Button(
                    onClick = { vm.save(nickname, vehicleNumber) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.saving,
                ) {
                    Text(if (state.saving) "保存中" else "保存资料")
                }
                Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text(returnLabel) }
                // Receives the caller's onAccountDeleted directly, separately from the
                // accountDeleted flag handled above.
                EmailAccountSecurity(onDeleted = onAccountDeleted)
                // Shown only where the caller can end the session.
                if (logout != null) {
                    TextButton(onClick = logout, modifier = Modifier.fillMaxWidth()) { Text("退出登录", color = Color(0xFFF04438)) }
                }
            }
        }
    }
}

/**
 * readOnly defaults to true and all three calls in ProfileScreen use the default, so the read-only
 * badge is always drawn here.
 */
@Composable
private fun ProfileInfoRow(label: String, value: String, readOnly: Boolean = true) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x0FFFFFFF), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Color(0xFFAAA197), fontSize = 12.sp)
            if (readOnly) {
                // A 999dp corner radius is larger than half the badge height, so the corners round
                // fully into a pill shape.
                Text(
                    text = "只读",
                    modifier = Modifier
                        .background(Color(0x18FF9D24), RoundedCornerShape(999.dp))
                        .border(1.dp, Color(0x33FF9D24), RoundedCornerShape(999.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    color = Color(0xFFFFC464),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Adds a small gap between the label row and the value text below it.
        Spacer(Modifier.height(2.dp))
        Text(value, color = Color(0xFFFFF8ED), fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
