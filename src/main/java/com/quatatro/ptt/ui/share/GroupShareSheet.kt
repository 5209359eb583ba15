/*
 * Shows a sheet that asks the view model for an invite link to one group, displays it and lets the
 * user copy it. An effect keyed on groupId clears the old link, resets the role label from
 * noReview and then calls createShareLink. Success fills in the link and a role label; failure
 * shows an error instead. The copy button writes the link to the clipboard and sets a copied flag,
 * which a second effect clears after two seconds. The link box and the copy button depend on a
 * non-blank link, so nothing can be copied until a request succeeds.
 */
package com.quatatro.ptt.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.quatatro.ptt.ui.components.Sheet
import com.quatatro.ptt.vm.GroupShareViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * 群成员分享邀请卡 Sheet：生成邀请链接并支持复制。
 *
 * 分享者角色为 OWNER 时被邀请人免审，否则需管理员审批。
 *
 * - `b093-group-share-sheet` 根容器
 * - `group-share-link` 展示邀请链接
 * - `group-share-copy` 复制链接按钮
 */
@Composable
fun GroupShareSheet(
    groupId: String,
    groupName: String,
    noReview: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    model: GroupShareViewModel = hiltViewModel(),
) {
    // An empty string means no link yet; both the link box and the copy button's enabled state
    // test it with isNotBlank.
    var shareLink by remember { mutableStateOf("") }
    // Cleared only on success, so an earlier error stays visible while a new request for another
    // groupId is running.
    var shareError by remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition, but it only reaches the screen when the effect below
    // resets shareRoleText.
    val placeholderRoleText = if (noReview) "频道主邀请（无需审核）" else "成员邀请（需管理员审核）"
    // remember keeps the first value, so a change to noReview alone does not update the label
    // until groupId changes.
    var shareRoleText by remember { mutableStateOf(placeholderRoleText) }
    // Keyed on groupId, so a new group requests a fresh link; on failure the role text keeps the
    // noReview text set when the request starts.
    LaunchedEffect(groupId) {
        shareLink = ""
        shareRoleText = placeholderRoleText
        try {
            val r = model.createShareLink(groupId)
            shareLink = r.url
            shareError = null
            // Exact, case-sensitive match. For example, shareRole "OWNER" gives "OWNER (免审)", and
            // "MEMBER" gives "MEMBER (需管理员审批)".
            shareRoleText = "${r.shareRole} (" + (if (r.shareRole == "OWNER") "免审" else "需管理员审批") + ")"
        } catch (e: CancellationException) {
            // Rethrown so that leaving composition, or a new groupId, cancels the request instead
            // of showing the failure message.
            throw e
        } catch (e: Exception) {
            // Clearing the link disables copying, so a link left over from a previous group cannot
            // be copied.
            shareLink = ""
            shareError = "生成邀请链接失败，请稍后再试"
        }
    }
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // 复制提示 2 秒后复位
    LaunchedEffect(copied) {
        if (copied) {
            delay(2000)
            copied = false
        }
    }
    // visible is fixed at true; the sheet goes away only when the caller reacts to onDismiss and
    // stops composing it.
    Sheet(
        visible = true,
        onDismiss = onDismiss,
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF0B0B0B))
                .padding(24.dp)
                .testTag("b093-group-share-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("分享邀请", color = Color(0xFFFFF8ED), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("每个成员都可以邀请新成员，管理员可管理频道权限。", color = Color(0xFFAAA197), fontSize = 12.sp)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0x12FFFFFF), RoundedCornerShape(8.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("频道: $groupName", color = Color(0xFFFFF8ED), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("分享权限: $shareRoleText", color = Color(0xFFAAA197), fontSize = 12.sp)
                // Shown only while shareError is non-null.
                shareError?.let { Text(it, color = Color(0xFFF04438), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                if (shareLink.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF171717))
                            .padding(12.dp)
                            .testTag("group-share-link"),
                    ) {
                        Text(shareLink, color = Color(0xFFFFF8ED), fontSize = 12.sp)
                    }
                }
                // Copies whatever shareLink holds at click time; the button is disabled while it
                // is blank.
                Button(
                    onClick = {
                        clipboard.setText(AnnotatedString(shareLink))
                        copied = true
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .testTag("group-share-copy"),
                    enabled = shareLink.isNotBlank(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF9D24),
                        contentColor = Color(0xFF070707),
                    ),
                ) {
                    // The label follows copied, so it switches back to "复制链接" when the effect
                    // resets the flag.
                    Text(if (copied) "已复制 ✓" else "复制链接", fontSize = 14.sp)
                }
            }
            // Calls the same onDismiss as dismissing the sheet, so both ways of closing behave the
            // same.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().height(40.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0x12FFFFFF),
                    contentColor = Color(0xFFFFF8ED),
                ),
            ) {
                Text(
                    "关闭",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
