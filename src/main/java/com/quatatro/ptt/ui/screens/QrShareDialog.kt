/*
 * Shows a sheet for inviting others into a group's channel through a six-digit channel code, a
 * link built from that code, a QR image of the link and a larger invite card bitmap that can be
 * saved to the gallery. QrShareDialog asks the view model to load once per groupId. On every
 * recomposition it derives the code, link, QR bitmap and availability from the collected state and
 * the caller's fallback code. The private composables only draw what they are handed. The four
 * action lambdas route to the clipboard, share, card-rendering and gallery helpers below, and each
 * reports its outcome through one shared feedback message that clears itself after a delay.
 */
package com.quatatro.ptt.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.quatatro.ptt.R
import com.quatatro.ptt.ui.components.Sheet
import com.quatatro.ptt.ui.theme.AppSpacing
import com.quatatro.ptt.vm.QrShareState
import com.quatatro.ptt.vm.QrShareVm
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.delay

/**
 * Pixel width of the saved invite card; drawCentered also uses it to center every line of text
 * horizontally.
 */
private const val INVITE_CARD_WIDTH = 1080

/**
 * Pixel height of the invite card. At ARGB_8888 a 1080 by 1480 card takes 1080 × 1480 × 4 =
 * 6,393,600 bytes, allocated anew on each save.
 */
private const val INVITE_CARD_HEIGHT = 1480

/**
 * fallbackInviteCode wins over the loaded code whenever it is exactly six digits; onClose is
 * invoked by the sheet's dismiss, the header close button and the back button alike.
 */
@Composable
fun QrShareDialog(
    groupId: String,
    groupName: String,
    fallbackInviteCode: String,
    onClose: () -> Unit,
    vm: QrShareVm = hiltViewModel(),
) {
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // 追踪弹窗内反馈文案（保存/复制/分享），1.6 秒后自动消失
    val shareFeedbackMessage = remember { mutableStateOf<String?>(null) }

    // Keyed on groupId, so the load runs when the dialog first composes and again only if groupId
    // changes, not on other recompositions.
    LaunchedEffect(groupId) { vm.load(groupId) }

    // Keyed on the message value: a different message cancels the running wait and restarts the
    // 1.6 s timer, but setting the same text again while it is shown leaves the key unchanged, so
    // it still clears when the first timer ends. Setting null restarts the effect, which then does
    // nothing.
    LaunchedEffect(shareFeedbackMessage.value) {
        if (shareFeedbackMessage.value != null) {
            delay(1600)
            shareFeedbackMessage.value = null
        }
    }

    // Null in the Loading and Error states, so everything below must also work with only the
    // fallback code.
    val invite = (state as? QrShareState.Ready)?.invite
    // fallback 码只接受恰好 6 位数字
    val primaryCode = normalizeSixDigitChannelCode(fallbackInviteCode)
    // 邀请码同样标准化为 6 位频道码。优先使用本地传入的 fallbackInviteCode。
    val inviteCode = normalizeSixDigitChannelCode(invite?.code.orEmpty())
    // Example: fallback "123456" is shown even if the loaded invite has another code; fallback
    // "12a456" normalizes to "" so the loaded code is used; if both fail the result is "" and
    // everything downstream treats the invite as not ready.
    val inviteCodeToShow = primaryCode.takeIf { it.isNotBlank() } ?: inviteCode
    // The result is blank exactly when inviteCodeToShow is blank, so link readiness and code
    // readiness always agree.
    val inviteLink = buildInviteLinkForCode(invite?.link, inviteCodeToShow)
    // 异常路径也要有终点：加载失败且链接为空时才标记不可用。
    val inviteUnavailable = state is QrShareState.Error && inviteLink.isBlank()
    // Remembered per link, so the 512-pixel QR is encoded and filled pixel by pixel only when the
    // link text changes, not on each recomposition such as a feedback message change. It is null
    // whenever the link is blank, which is what disables the save button.
    val qrBitmap = remember(inviteLink) { inviteLink.takeIf { it.isNotBlank() }?.let { renderQrToBitmap(it, 512) } }

    // 分享弹窗内置 4 个快捷动作（复制链接/复制频道码/保存/分享）。
    val onCopyInviteLink: () -> Unit = {
        if (inviteLink.isBlank()) {
            // This guard repeats the button's enable check, so the lambda gives a sensible message
            // even if called while the link is not ready.
            shareFeedbackMessage.value = "链接未就绪"
        } else {
            copyToClipboard(context, "邀请链接", inviteLink)
            shareFeedbackMessage.value = "链接已复制"
        }
    }
    val onCopyInviteCode: () -> Unit = {
        if (inviteCodeToShow.isBlank()) {
            shareFeedbackMessage.value = "频道码未就绪"
        } else {
            copyToClipboard(context, "频道码", inviteCodeToShow)
            shareFeedbackMessage.value = "频道码已复制"
        }
    }
    // The card is rendered on each tap, on the calling thread, from the remembered QR bitmap. A
    // non-null qrBitmap implies a non-blank link and therefore a six-digit inviteCodeToShow, so
    // the saved file name always carries a real code.
    val onSaveInviteImage: () -> Unit = {
        if (qrBitmap == null) {
            shareFeedbackMessage.value = "邀请卡未就绪"
        } else {
            val image = renderInviteCardBitmap(
                context = context,
                groupName = groupName,
                channelCode = inviteCodeToShow,
                qrBitmap = qrBitmap,
            )
            // 真正保存成功时才提示保存成功。
            val success = saveInviteCardToGallery(
                context = context,
                bitmap = image,
                channelCode = inviteCodeToShow,
            )
            shareFeedbackMessage.value = if (success) "邀请卡已保存到相册" else "保存失败"
        }
    }
    val onShareInviteLink: () -> Unit = {
        if (inviteLink.isBlank()) {
            shareFeedbackMessage.value = "链接未就绪"
        } else {
            // The feedback is set once startActivity returns; it does not reflect whether anything
            // was actually sent from the chooser.
            shareInvite(context, groupName, inviteCodeToShow, inviteLink)
            shareFeedbackMessage.value = "已打开系统分享"
        }
    }

    // visible is fixed to true: whether the dialog shows depends on the caller composing it, and
    // dismissing only invokes onClose.
    Sheet(
        visible = true,
        onDismiss = onClose,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .background(Color(0xFF0B0B0B))
                .padding(horizontal = 22.dp, vertical = 16.dp)
                .testTag("b093-qr-share-sheet"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ShareHeader(onDismiss = onClose)

            Text(
                text = "扫码或输入频道码加入同一频道",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFAAA197),
                fontSize = 12.sp,
            )

            // isLoading only matters when qrBitmap is null, because ShareCompactContent checks the
            // bitmap first.
            ShareCompactContent(
                groupName = groupName,
                channelCode = inviteCodeToShow,
                qrBitmap = qrBitmap,
                isLoading = state is QrShareState.Loading,
                isUnavailable = inviteUnavailable,
            )

            ShareLinkPreview(link = inviteLink, isUnavailable = inviteUnavailable)

            // 分项结果反馈放在主按钮上方，用户不用关弹窗也能看到动作结果。
            ShareFeedbackBar(message = shareFeedbackMessage.value)

            // Both enable flags come from the same derived values that the action lambdas guard
            // on.
            SharePrimaryActions(
                enableLinkActions = inviteLink.isNotBlank(),
                enableSave = qrBitmap != null,
                onShareInviteLink = onShareInviteLink,
                onCopyInviteCode = onCopyInviteCode,
                onCopyInviteLink = onCopyInviteLink,
                onSaveInviteImage = onSaveInviteImage,
                onBack = onClose,
            )
        }
    }
}

/**
 * Title row with a close button that calls the same onDismiss the sheet itself uses.
 */
@Composable
private fun ShareHeader(onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "频道邀请",
            color = Color(0xFFFFF8ED),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        TextButton(onClick = onDismiss) { Text(text = "关闭", color = Color(0xFFAAA197)) }
    }
}

/**
 * Lays out the QR box beside the group name and code. The QR box picks one of four contents in
 * order: the bitmap if present, a loading text, an unavailable notice, or a not-ready text. A
 * bitmap built from the fallback code therefore shows even while the view model is still loading.
 */
@Composable
private fun ShareCompactContent(
    groupName: String,
    channelCode: String,
    qrBitmap: Bitmap?,
    isLoading: Boolean,
    isUnavailable: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 二维码外框 158dp，内层白底区域 134dp。
        Box(
            modifier = Modifier
                .size(158.dp)
                .background(color = Color(0xFF15100B), shape = RoundedCornerShape(14.dp))
                .border(width = 1.dp, color = Color(0x44FF9D24), shape = RoundedCornerShape(14.dp))
                .padding(10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The 158dp outer box minus 10dp padding per side leaves 138dp; this box is 134dp, and
            // its 3dp padding leaves 128dp for the QR image, scaled with Fit.
            Box(
                modifier = Modifier
                    .size(134.dp)
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .padding(3.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (qrBitmap != null) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "二维码",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } else if (isLoading) {
                    Text(text = "加载中…", color = Color(0xFF403A35), fontSize = 12.sp)
                } else {
                    if (isUnavailable) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                text = "邀请链接暂时无法生成",
                                color = Color(0xFFF04438),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(text = "暂不可用", color = Color(0xFF403A35), fontSize = 11.sp)
                        }
                    } else {
                        Text(text = "未就绪", color = Color(0xFF403A35), fontSize = 12.sp)
                    }
                }
            }
        }

        // Weight 1 gives this column the row width left after the fixed 158dp box and the 12dp
        // spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Capped at two lines with the default overflow, so longer group names are cut off
            // after the second line.
            Text(
                text = "加入「$groupName」频道",
                color = Color(0xFFFFF8ED),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
            )
            Text(text = "6 位频道码", color = Color(0xFFAAA197), fontSize = 12.sp)
            // 频道码用等宽字体，为空时显示占位符
            Text(
                text = channelCode.ifBlank { "------" },
                color = Color(0xFFFF9D24),
                fontSize = 31.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * Shows the link itself. When the link is blank, it shows the unavailable text if isUnavailable is
 * set, and the loading text in every other case, including a Ready state without a valid code.
 */
@Composable
private fun ShareLinkPreview(link: String, isUnavailable: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // 链接区使用 10dp 圆角框线。
            .background(Color(0x12FFFFFF), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "邀请链接", color = Color(0xFFAAA197), fontSize = 11.sp)
        val displayLink = if (link.isNotBlank()) link else if (isUnavailable) "邀请链接暂时无法生成" else "加载中…"
        Text(
            text = displayLink,
            color = if (isUnavailable) Color(0xFFFFC464) else Color(0xFFFFF8ED),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Four actions plus back, in three rows: share at full width, then copy code beside copy link,
 * then save beside back. Copy code uses enableLinkActions because a non-blank link implies a
 * non-blank code. The back button is always enabled.
 */
@Composable
private fun SharePrimaryActions(
    enableLinkActions: Boolean,
    enableSave: Boolean,
    onShareInviteLink: () -> Unit,
    onCopyInviteCode: () -> Unit,
    onCopyInviteLink: () -> Unit,
    onSaveInviteImage: () -> Unit,
    onBack: () -> Unit,
) {
    // 按钮高度统一 42dp。
    ShareActionButton(
        text = "分享邀请",
        modifier = Modifier.fillMaxWidth(),
        enabled = enableLinkActions,
        danger = true,
        onClick = onShareInviteLink,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.space2),
        verticalAlignment = Alignment.Top,
    ) {
        ShareActionButton(
            text = "复制频道码",
            modifier = Modifier.weight(1f),
            enabled = enableLinkActions,
            onClick = onCopyInviteCode,
        )
        ShareActionButton(
            text = "复制链接",
            modifier = Modifier.weight(1f),
            enabled = enableLinkActions,
            onClick = onCopyInviteLink,
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.space2),
        verticalAlignment = Alignment.Top,
    ) {
        ShareActionButton(
            text = "保存邀请卡",
            modifier = Modifier.weight(1f),
            enabled = enableSave,
            onClick = onSaveInviteImage,
        )
        ShareActionButton(
            text = "返回对讲",
            modifier = Modifier.weight(1f),
            onClick = onBack,
        )
    }
}

/**
 * The height stays 32dp even with no message, so the buttons below do not shift when feedback
 * appears or clears; with null the bar is transparent and shows empty text.
 */
@Composable
private fun ShareFeedbackBar(message: String?) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(
                if (message == null) Color.Transparent else Color(0x18FF9D24),
                RoundedCornerShape(8.dp),
            )
            .border(
                1.dp,
                if (message == null) Color.Transparent else Color(0x44FF9D24),
                RoundedCornerShape(8.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message.orEmpty(),
            color = Color(0xFFFFC464),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Shared 42dp button. danger selects the filled accent colors used by the main share action;
 * disabled styling is identical for both variants.
 */
@Composable
private fun ShareActionButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(42.dp),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (danger) Color(0xFFFF9D24) else Color(0xFF17120D),
            contentColor = if (danger) Color(0xFF070707) else Color(0xFFFFF8ED),
            disabledContainerColor = Color(0xFF2A2118),
            disabledContentColor = Color(0xFFB8A893),
        ),
    ) {
        Text(text = text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

private const val QR_INNER_PADDING_DP = 3

// 纯函数：只保留恰好 6 位数字的频道码，否则返回空串。
fun normalizeSixDigitChannelCode(code: String): String {
    val value = code.trim()
    // Example: " 012345 " trims to "012345" and is kept, leading zero included since it stays a
    // string; "12345", "1234567" and "12 345" all return "". On the JVM \d matches ASCII digits
    // only.
    return value.takeIf { it.matches(Regex("^\\d{6}$")) } ?: ""
}

// 把邀请链接渲染成方形二维码。
private fun renderQrToBitmap(content: String, size: Int): Bitmap {
    // QRCodeWriter scales the code and its quiet zone to the requested size, so each matrix cell
    // maps to one bitmap pixel. Encoding failures throw WriterException, which nothing here
    // catches.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // 逐像素写入黑白模块。
    for (x in 0 until size) {
        for (y in 0 until size) {
            // 512 × 512 = 262,144 setPixel calls per render; set cells become black, unset cells
            // white.
            bitmap.setPixel(x, y, if (matrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
    }
    return bitmap
}

// 邀请链接统一按频道码生成，不使用传入的 inviteLink。
private fun buildInviteLinkForCode(
    inviteLink: String?,
    channelCode: String,
): String {
    // A blank code gives a blank link, and every readiness check in the dialog keys off that blank
    // value.
    if (channelCode.isBlank()) return ""
    return "https://share-link.example/invite/$channelCode"
}

// 写入系统剪贴板。
private fun copyToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

/**
 * Puts the group name, code and link on separate lines of one plain-text message and opens the
 * system chooser with startActivity on the passed Context, here the composition's LocalContext.
 */
private fun shareInvite(
    context: Context,
    groupName: String,
    channelCode: String,
    inviteLink: String,
) {
    val text = "邀请加入「$groupName」对讲频道。\n频道码: $channelCode\n$inviteLink"
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(intent, "分享邀请"))
}

/**
 * Returns true once the PNG has been written. On Android Q and later it inserts a MediaStore row
 * in a fixed Pictures subfolder; earlier versions write the file directly, then ask the media
 * scanner to index it. Any exception, for example from storage access on older versions, returns
 * false instead of propagating.
 */
private fun saveInviteCardToGallery(
    context: Context,
    bitmap: Bitmap,
    channelCode: String,
): Boolean {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "freetalker-invite-$channelCode.png")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/FreeTalker")
            }
            // A null Uri from insert or a null stream from openOutputStream returns false before
            // any bytes are written.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            context.contentResolver.openOutputStream(uri)?.use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            } ?: return false
        } else {
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val targetDir = File(picturesDir, "FreeTalker")
            if (!targetDir.exists()) targetDir.mkdirs()
            // The name depends only on the channel code, so saving the same code twice before Q
            // overwrites the earlier file through FileOutputStream.
            val outputFile = File(targetDir, "freetalker-invite-$channelCode.png")
            FileOutputStream(outputFile).use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
            // The scan runs asynchronously with no callback, so true is returned before the
            // gallery has indexed the file.
            MediaScannerConnection.scanFile(context, arrayOf(outputFile.absolutePath), arrayOf("image/png"), null)
        }
        true
    } catch (_: Exception) {
        false
    }
}

// 保存邀请卡时把标题、二维码和频道码绘制到固定尺寸的卡片上。
private fun renderInviteCardBitmap(
    context: Context,
    groupName: String,
    channelCode: String,
    qrBitmap: Bitmap,
): Bitmap {
    // Each draw paints over the earlier ones: background first, then brand, titles, panel, QR,
    // code and footer. All coordinates are absolute pixels for the fixed card size.
    val card = Bitmap.createBitmap(INVITE_CARD_WIDTH, INVITE_CARD_HEIGHT, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(card)
    canvas.drawColor(parseColor("#070707"))

    // 品牌区：logo + 应用名。
    val appIcon: Drawable? = context.getDrawable(R.drawable.ic_launcher_freetalker)
    // An 80 × 80 pixel icon slot at (56, 52). A null drawable leaves the slot empty while the text
    // beside it still draws at x 152.
    appIcon?.setBounds(56, 52, 136, 132)
    appIcon?.draw(canvas)
    canvas.drawText("FreeTalker", 152f, 88f, textPaint(size = 40f, color = parseColor("#FFF8ED"), bold = true))
    canvas.drawText("实时对讲 即按即讲", 154f, 124f, textPaint(size = 24f, color = parseColor("#B8A893"), bold = true))

    // 标题区。
    drawCentered(
        canvas = canvas,
        text = "加入「" + ellipsizeInviteName(groupName) + "」频道",
        y = 270f,
        size = 62f,
        color = parseColor("#FFF8ED"),
        bold = true,
    )
    drawCentered(canvas, "手机实时对讲", 336f, 38f, parseColor("#B8A893"), bold = true)
    drawCentered(canvas, "扫码加入频道", 424f, 52f, parseColor("#FF9D24"), bold = true, monospace = false)

    // QR 主体：白底圆角面板内留出边距，按方形区域绘制二维码。
    val qrPanel = RectF(184f, 450f, 896f, 1162f)
    // The panel spans 896 − 184 = 712 pixels in both directions, and (1080 − 712) / 2 = 184, so it
    // sits centered horizontally.
    val qrPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = parseColor("#FFF8ED") }
    canvas.drawRoundRect(qrPanel, 24f, 24f, qrPaint)
    // The destination is inset 8 pixels per side (192 to 888, 458 to 1154), a 696-pixel square.
    // With a null source rect the whole 512-pixel QR bitmap is scaled up by 696 / 512 ≈ 1.36,
    // drawn with no Paint.
    canvas.drawBitmap(
        qrBitmap,
        null,
        RectF(192f, 458f, 888f, 1154f),
        null,
    )

    // 频道码：标签加等宽高亮数字，为空时显示占位符。
    drawCentered(canvas, "频道码", 1232f, 30f, parseColor("#B8A893"), bold = true)
    // monospace = true makes textPaint ignore bold, so the code is drawn in the regular-weight
    // monospace typeface.
    drawCentered(canvas, channelCode.ifBlank { "------" }, 1322f, 92f, parseColor("#FF9D24"), bold = true, monospace = true)

    // 底部步骤提示。
    drawCentered(canvas, "1 扫码下载 → 2 输频道码 → 3 按住就讲", 1424f, 38f, parseColor("#FFF8ED"), bold = true)
    return card
}

/**
 * Throws IllegalArgumentException on a malformed string; every caller here passes a fixed
 * "#RRGGBB" literal.
 */
private fun parseColor(hex: String): Int = android.graphics.Color.parseColor(hex)

/**
 * Creates an anti-aliased paint for text. Monospace takes precedence over bold, so passing both
 * yields Typeface.MONOSPACE without bold.
 */
private fun textPaint(
    size: Float,
    color: Int,
    bold: Boolean,
    monospace: Boolean = false,
): Paint {
    return Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        typeface = when {
            monospace -> Typeface.MONOSPACE
            bold -> Typeface.DEFAULT_BOLD
            else -> Typeface.DEFAULT
        }
    }
}

/**
 * y is the text baseline, not the top. Example: text measuring 400 pixels starts at (1080 − 400) /
 * 2 = 340. Text wider than the card gets a negative x and is clipped on both sides, so the title
 * passes the group name through ellipsizeInviteName first.
 */
private fun drawCentered(
    canvas: Canvas,
    text: String,
    y: Float,
    size: Float,
    color: Int,
    bold: Boolean,
    monospace: Boolean = false,
) {
    val paint = textPaint(size = size, color = color, bold = bold, monospace = monospace)
    canvas.drawText(text, (INVITE_CARD_WIDTH - paint.measureText(text)) / 2f, y, paint)
}

private fun ellipsizeInviteName(groupName: String): String {
    // Blank or whitespace-only names become a default channel label. Names of up to 14 characters
    // are kept; a 20-character name becomes its first 13 characters plus "…", 14 in total. Length
    // counts UTF-16 units, so a character outside the BMP counts as two, and take(13) can split a
    // surrogate pair.
    val value = groupName.trim().ifBlank { "当前频道" }
    return if (value.length <= 14) value else value.take(13) + "…"
}
