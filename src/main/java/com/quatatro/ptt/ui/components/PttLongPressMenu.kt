/*
 * Shows a modal bottom sheet of channel actions over a dimming scrim, driven only by the caller's
 * open flag. The public composable stacks a fading scrim, a sliding sheet, an optional speaker
 * banner, one row per MENU_ITEMS entry and a cancel button. Tapping a row reports its
 * PttMenuAction through onAction and then calls onClose. Tapping the scrim or cancel only calls
 * onClose. The menu holds no state of its own, so it disappears only when the caller sets open to
 * false in response to onClose.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * PTT 长按菜单 Bottom Sheet 组件
 *
 * 显示频道管理操作列表：
 * - 清除覆盖按钮
 * - 分享位置给测试
 * - 添加至收藏
 * - 设为默认
 * - 管理频道
 * - 消息标记为已读
 *
 * 操作通过 [onAction] 回调通知调用方，随后菜单调用 [onClose] 关闭。
 *
 * @param open 是否显示菜单
 * @param onClose 关闭菜单回调
 * @param onAction 操作回调，携带操作类型
 * @param currentSpeakerName 当前说话人名称（为 null 时不显示说话人信息）
 * @param testTag 测试标签
 */
@Composable
fun PttLongPressMenu(
    open: Boolean,
    onClose: () -> Unit,
    onAction: (PttMenuAction) -> Unit,
    currentSpeakerName: String? = null,
    testTag: String = "ptt-long-press-menu",
) {
    // The outer layer fades the scrim and everything inside it over 200 ms, so this fade is what
    // takes the whole menu away when open becomes false.
    AnimatedVisibility(
        visible = open,
        enter = fadeIn(tween(200)),
        exit = fadeOut(tween(200)),
    ) {
        // 遮罩层
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0x73000000))
                .clickable { onClose() }
                .testTag(testTag),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The slide offset lambda returns the full sheet height, so the sheet starts entirely
            // below its bottom-aligned slot and rises into place over 250 ms while the scrim fades
            // in.
            AnimatedVisibility(
                visible = open,
                enter = slideInVertically(tween(250)) { it },
            ) {
                // Bottom Sheet 内容
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Color(0xFF0B0B0B),
                            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                        )
                        .padding(vertical = 20.dp)
                        .clickable(enabled = false, onClick = {}),
                ) {
                    // 标题
                    Text(
                        text = "频道操作",
                        color = Color(0xFFFFF8ED),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )
                    // Separates the title from the speaker banner or, when there is no speaker,
                    // from the first menu row.
                    Spacer(Modifier.height(12.dp))

                    // 当前说话人
                    if (currentSpeakerName != null) {
                        // Padding is applied before the background, so the tint is inset 20 dp
                        // horizontally and 8 dp vertically from the sheet's edges, and the second
                        // 8 dp padding spaces the text inside the tint.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 8.dp)
                                .background(Color(0x12FF9D24), RoundedCornerShape(8.dp))
                                .padding(8.dp)
                                .testTag("menu-current-speaker"),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Icon and name sit 8 dp apart because of spacedBy on the row.
                            Text("🎙️", fontSize = 14.sp)
                            // A non-null empty name still shows the banner, with only the suffix
                            // text after the leading space.
                            Text(
                                text = "$currentSpeakerName 正在说话",
                                color = Color(0xFFFFC464),
                                fontSize = 13.sp,
                            )
                        }
                        // This extra gap exists only when the banner is shown, so the first menu
                        // row sits closer to the title without a speaker.
                        Spacer(Modifier.height(16.dp))
                    }

                    // 菜单项
                    MENU_ITEMS.forEach { item ->
                        PttMenuItemRow(item, onAction, onClose)
                        // A divider follows every item, including the last, so the six entries
                        // produce six dividers before the cancel spacing.
                        HorizontalDivider(
                            color = Color(0x1FFFFFFF),
                            thickness = 1.dp,
                        )
                    }

                    // Keeps the cancel button visually apart from the last divider.
                    Spacer(Modifier.height(12.dp))

                    // 取消按钮
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Cancel passes onClose directly and never calls onAction, so closing this
                        // way reports no action.
                        OutlinedButton(
                            onClick = onClose,
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = Color(0xFFFFF8ED),
                            ),
                            modifier = Modifier.testTag("menu-cancel"),
                        ) {
                            Text("取消")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one 48 dp tappable row for a menu entry and links the tap to both callbacks.
 */
@Composable
private fun PttMenuItemRow(
    item: PttMenuItem,
    onAction: (PttMenuAction) -> Unit,
    onClose: () -> Unit,
) {
    // The click handler calls onAction before onClose, so the caller receives the chosen action
    // while the menu is still open and can close it afterwards.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable { onAction(item.action); onClose() }
            .padding(horizontal = 20.dp)
            .testTag(item.tagId),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon is plain emoji text, sized larger than the label so it reads as a glyph.
        Text(item.icon, fontSize = 18.sp)
        // Uses the same light text color as the sheet title for every entry.
        Text(
            text = item.label,
            color = Color(0xFFFFF8ED),
            fontSize = 15.sp,
        )
    }
}

/**
 * The order of this list is the top-to-bottom order of the rows, and each tag string gives tests a
 * fixed handle for one action.
 */
private val MENU_ITEMS = listOf(
    PttMenuItem(PttMenuAction.CLEAR_OVERRIDE, "🚫", "清除覆盖按钮", "menu-clear-override"),
    PttMenuItem(PttMenuAction.SHARE_LOCATION, "📍", "分享位置给测试", "menu-share-location"),
    PttMenuItem(PttMenuAction.ADD_FAVORITE, "⭐", "添加至收藏", "menu-add-favorite"),
    PttMenuItem(PttMenuAction.SET_DEFAULT, "🔧", "设为默认", "menu-set-default"),
    PttMenuItem(PttMenuAction.MANAGE_CHANNEL, "⚙️", "管理频道", "menu-manage-channel"),
    PttMenuItem(PttMenuAction.MARK_READ, "✅", "消息标记为已读", "menu-mark-read"),
)
