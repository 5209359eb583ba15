/*
 * Renders a form that collects a channel name, an optional description and an optional avatar
 * image, then hands them to the caller's suspend onCreate. Text, picked image URI and the
 * in-flight flag live in remembered Compose state, so every edit recomposes the screen. The system
 * photo picker returns a URI that replaces the camera placeholder with a preview. Submitting
 * launches onCreate in the composition's coroutine scope, with the creating flag blocking repeat
 * submissions until the call returns or throws.
 */
package com.quatatro.ptt.ui.groupcreate

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

@Composable
fun CreateGroupScreen(
    onBack: () -> Unit,
    onCreate: suspend (String, String, String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held as the raw typed text, so surrounding spaces reach onCreate unchanged; only the blank
    // check below looks past them.
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Null until the picker returns an image; kept as a String so it can go straight to both
    // AsyncImage and onCreate.
    var avatarUri by remember { mutableStateOf<String?>(null) }

    val context = LocalContext.current
    // A cancelled pick delivers a null uri, which is ignored, so an earlier choice survives
    // cancelling a second pick.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) avatarUri = uri.toString() }

    // This scope is cancelled when the screen leaves composition, which also cancels an onCreate
    // still running in it.
    val scope = rememberCoroutineScope()
    // Guards against launching onCreate twice; true only between a submit and the end of that
    // onCreate call.
    var creating by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF070707))
            .padding(16.dp)
            .testTag("create-group-screen"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "创建频道",
            color = Color(0xFFFFF8ED),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(8.dp))

        OutlinedTextField(
            value = name,
            onValueChange = { if (it.length <= 30) name = it },
            label = { Text("频道名（必填）") },
            modifier = Modifier.fillMaxWidth().testTag("create-group-name-field"),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color(0xFFFFF8ED),
                unfocusedTextColor = Color(0xFFFFF8ED),
                focusedContainerColor = Color(0xFF121212),
                unfocusedContainerColor = Color(0xFF121212),
                cursorColor = Color(0xFFFF9D24),
                focusedIndicatorColor = Color(0xFFFF9D24),
                unfocusedIndicatorColor = Color(0xFF403A35),
                focusedLabelColor = Color(0xFFFF9D24),
                unfocusedLabelColor = Color(0xFFAAA197),
            ),
        )

        OutlinedTextField(
            value = description,
            onValueChange = { if (it.length <= 100) description = it },
            label = { Text("频道描述（可选，≤100 字）") },
            modifier = Modifier.fillMaxWidth().testTag("create-group-desc-field"),
            minLines = 3,
            maxLines = 5,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color(0xFFFFF8ED),
                unfocusedTextColor = Color(0xFFFFF8ED),
                focusedContainerColor = Color(0xFF121212),
                unfocusedContainerColor = Color(0xFF121212),
                cursorColor = Color(0xFFFF9D24),
                focusedIndicatorColor = Color(0xFFFF9D24),
                unfocusedIndicatorColor = Color(0xFF403A35),
                focusedLabelColor = Color(0xFFFF9D24),
                unfocusedLabelColor = Color(0xFFAAA197),
            ),
        )

        // 头像选择：点击打开系统图片选择器，选中后预览
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(Color(0x12FF9D24))
                .align(Alignment.CenterHorizontally)
                .clickable {
                    // ImageOnly restricts the picker to images, so avatarUri never points at a
                    // video.
                    launcher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                }
                .testTag("create-group-avatar"),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the picked image when a URI exists; otherwise shows the camera icon and hint
            // as the tap target.
            if (avatarUri != null) {
                AsyncImage(
                    model = avatarUri,
                    contentDescription = "频道头像预览",
                    modifier = Modifier.size(80.dp).clip(CircleShape),
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.PhotoCamera,
                        contentDescription = "选择群头像",
                        tint = Color(0xFFFF9D24),
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.size(4.dp))
                    Text("选头像", color = Color(0xFFAAA197), fontSize = 12.sp)
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        Button(
            onClick = {
                if (name.isNotBlank() && !creating) {
                    creating = true
                    scope.launch {
                        try {
                            // An unused description arrives as an empty string, never null; only
                            // the avatar is nullable.
                            onCreate(name, description, avatarUri)
                        } finally {
                            // Runs on success, exception or cancellation, so the button re-enables
                            // after a failed create; an exception still propagates to the scope
                            // after this.
                            creating = false
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .testTag("create-group-submit"),
            enabled = name.isNotBlank() && !creating,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFF9D24),
                contentColor = Color(0xFF070707),
                disabledContainerColor = Color(0xFF2A2118),
                disabledContentColor = Color(0xFF7D756B),
            ),
        ) { Text("创建") }
    }
}
