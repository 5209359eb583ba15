/*
 * Shows a profile setup form driven by ProfileViewModel's state flow. On entry it asks the model
 * to load, then renders a spinner, an error notice or editable nickname and vehicle fields,
 * depending on the current ProfileUiState. Saving goes through model.save. The screen exits
 * through onDone in three cases: a Ready state reports saved, the user skips, or the user taps the
 * button shown on a load error. SetupNotice is the card used for that error case; navigation
 * itself is left to the caller.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import com.quatatro.ptt.vm.ProfileUiState
import com.quatatro.ptt.vm.ProfileViewModel

@Composable
fun ProfileSetupScreen(
    onDone: () -> Unit,
    model: ProfileViewModel = hiltViewModel(),
) {
    // Keyed on Unit, so load runs once each time the screen enters composition rather than on
    // every recomposition.
    LaunchedEffect(Unit) { model.load() }
    // Collecting into Compose state makes each new emission recompose the when below and restart
    // the effect keyed on state.
    val state by model.state.collectAsState()

    // The key is compared by equality, so the check reruns only when a different state value
    // arrives; onDone fires once a Ready value with saved true shows up.
    LaunchedEffect(state) {
        if ((state as? ProfileUiState.Ready)?.saved == true) {
            onDone()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF070707))
            .padding(horizontal = 24.dp, vertical = 38.dp)
            .testTag("profile-setup-shell"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text("设置频道资料", color = Color(0xFFFFF8ED), fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "频道成员会看到这个名字。建议用别人一眼能认出的称呼。",
            color = Color(0xFFAAA197), fontSize = 14.sp, lineHeight = 21.sp
        )
        Spacer(Modifier.height(20.dp))

        // Binding the value to s allows the smart casts to Error and Ready in the branches, which
        // the delegated state property cannot get.
        when (val s = state) {
            ProfileUiState.Loading -> CircularProgressIndicator(
                Modifier.align(Alignment.CenterHorizontally),
                color = Color(0xFFFF9D24)
            )
            is ProfileUiState.Error -> {
                SetupNotice("资料暂时无法加载", s.message)
                Spacer(Modifier.height(12.dp))
                // This button calls onDone, the same exit as the skip button in the Ready branch.
                Button(
                    onClick = onDone,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("请先登录") }
            }
            is ProfileUiState.Ready -> {
                val userId = s.profile.userId
                val nicknameFromServer = s.profile.nickname
                val vehicleFromServer = s.profile.vehicleNumber
                // Reset the inputs whenever the loaded profile changes
                var nickname by remember(userId, nicknameFromServer) { mutableStateOf(s.profile.nickname ?: "") }
                var vehicle by remember(userId, vehicleFromServer) { mutableStateOf(s.profile.vehicleNumber ?: "") }

                TextField(
                    value = nickname,
                    onValueChange = { nickname = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "昵称",
                    placeholder = "如张师傅、3号车、调度员"
                )
                Spacer(Modifier.height(10.dp))
                TextField(
                    value = vehicle,
                    onValueChange = { vehicle = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "身份备注",
                    placeholder = "如粤B12345、夜班、调度中心"
                )
                Spacer(Modifier.height(14.dp))
                // A nickname of only spaces counts as blank, so "  " leaves the button disabled.
                // Taps are also ignored while a save is in flight, so a second save cannot start.
                // The vehicle field may stay empty.
                val canSave = nickname.isNotBlank() && !s.saving
                Button(
                    onClick = { model.save(nickname, vehicle) },
                    enabled = canSave,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF9D24),
                        contentColor = Color(0xFF070707)
                    )
                ) { Text(if (s.saving) "保存中" else "保存并进入频道", fontWeight = FontWeight.Bold) }
                // The skip exit is disabled during a save, so the user cannot leave while
                // model.save is still pending.
                TextButton(
                    onClick = onDone,
                    enabled = !s.saving,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) {
                    Text("暂不填写，先进入频道", color = Color.White.copy(alpha = 0.64f))
                }
                Spacer(Modifier.height(10.dp))
                Text("之后可在更多设置里修改。", color = Color(0xFF77716B), fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
                // This per-field error belongs to the Ready state and sits below the form. The
                // Error state instead replaces the whole form.
                s.error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Color(0xFFFF5A4F), fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Draws a rounded card with a translucent fill and a border of the same hue, both using the 12dp
 * shape. The padding is applied after them, so the title and message sit inside the border, spaced
 * 6dp apart.
 */
@Composable
private fun SetupNotice(title: String, message: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0x14F04438), RoundedCornerShape(12.dp))
            .border(1.dp, Color(0x44F04438), RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(title, color = Color(0xFFFFF8ED), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(message, color = Color(0xFFAAA197), fontSize = 12.sp)
    }
}
