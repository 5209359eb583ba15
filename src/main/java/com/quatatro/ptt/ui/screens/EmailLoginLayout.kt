/*
 * Lays out the email sign-in screen: a cropped backdrop image under a gradient scrim, hero copy,
 * and a fixed-size scrolling panel that the caller fills with fields and a consent row. Labels
 * that must stay on one line go through LoginFitText, which measures the text and shrinks it to
 * fit its box. The field placeholder and the consent links both reuse it. EmailLoginBackdrop keeps
 * the height it last saw with the keyboard closed and passes it, with the width and password mode,
 * to loginFrameGeometry. The landscape, top, width and height values it returns decide the
 * arrangement and the panel size.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.R
import kotlin.math.min

/**
 * Accent orange, used here for the text-field cursor brush.
 */
internal val emailLoginOrange: Color = Color(0xFFFF9D24)

@Composable
internal fun LoginFitText(
    text: String,
    modifier: Modifier = Modifier,
    size: Float = 13f,
    height: Dp = 24.dp,
    color: Color = Color.White,
    bold: Boolean = false,
    centered: Boolean = false,
) {
    val d = LocalDensity.current
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier.fillMaxWidth().height(height)) {
        fun style(value: Float) = TextStyle(
            fontSize = d.run { value.dp.toSp() }, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            lineHeight = d.run { min(height.value, value * 1.2f).dp.toSp() }, platformStyle = PlatformTextStyle(false),
        )
        // The start size is the requested size times the font scale, capped at the box height over
        // 1.3. Example: size 13 at fontScale 1.5 gives 19.5, but a 24dp box caps it at about
        // 18.46.
        var adjusted = min(size * d.fontScale, height.value / 1.3f)
        val maxWidthPx = with(d) { maxWidth.toPx() }
        val maxHeightPx = with(d) { height.toPx() }
        // Shrink the single line in three passes until it fits the box, never below 11.
        repeat(3) {
            val result = measurer.measure(text = text, style = style(adjusted), maxLines = 1, softWrap = false)
            // The smaller of the width and height ratios is taken, held at or below 1, so the text
            // only ever shrinks. coerceAtLeast(1) avoids dividing by zero when the text measures
            // as empty. Example: 300px of text in a 200px box gives a scale of 0.667, so 18
            // becomes 12.
            val scale = min(1f, min(maxWidthPx / result.size.width.coerceAtLeast(1),
                maxHeightPx / result.size.height.coerceAtLeast(1)))
            // The floor of 11 can leave the text wider than the box. The horizontalScroll on the
            // Text below lets it be scrolled instead of clipped.
            adjusted = (adjusted * scale).coerceAtLeast(11f)
        }
        Text(
            text, modifier = Modifier
                .align(if (centered) Alignment.Center else Alignment.CenterStart)
                .horizontalScroll(rememberScrollState()),
            color = color, softWrap = false, maxLines = 1, style = style(adjusted),
        )
    }
}

/**
 * Single-line field, 48dp tall, with a rounded translucent border. While the value is empty, the
 * label is drawn as a placeholder.
 */
@Composable
internal fun LoginFixedField(
    value: String, onChange: (String) -> Unit, label: String, enabled: Boolean,
    modifier: Modifier = Modifier, password: Boolean = false, numeric: Boolean = false,
) = BasicTextField(
    value, onChange, modifier.fillMaxWidth().height(48.dp).semantics {
        // Numeric fields get a fixed verification-code description and ignore the label.
        contentDescription = if (numeric) "6 位邮箱验证码" else label
    },
    enabled = enabled, singleLine = true,
    textStyle = TextStyle(Color.White, fontSize = with(LocalDensity.current) {
        (16f * fontScale).coerceAtMost(20f).dp.toSp()
    }),
    visualTransformation = if (password) PasswordVisualTransformation()
    else VisualTransformation.None,
    keyboardOptions = KeyboardOptions(keyboardType = when {
        // When numeric and password are both set, numeric wins the keyboard type, while the
        // password mask still applies.
        numeric -> KeyboardType.Number
        password -> KeyboardType.Password
        else -> KeyboardType.Ascii
    }),
    cursorBrush = SolidColor(emailLoginOrange),
) { inner ->
    Box(Modifier.fillMaxSize().border(1.dp, Color(0x70FFFFFF), RoundedCornerShape(13.dp))
        .padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
        // The placeholder is 46dp tall, so it fits inside the 48dp field with the 1dp border on
        // each side.
        if (value.isEmpty()) LoginFitText(label, size = 16f, height = 46.dp, color = Color(0xFFDAD6D0))
        // The editable text is drawn after the placeholder, so it sits on top of it.
        inner()
    }
}

/**
 * Consent row: the checkbox state belongs to the caller, and the two links share the space left
 * after the checkbox and the fixed 28dp label.
 */
@Composable
internal fun EmailLoginConsent(checked: Boolean, enabled: Boolean, onChecked: (Boolean) -> Unit) {
    val uri = LocalUriHandler.current
    Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 44dp size gives the checkbox the same touch height as the row.
        Checkbox(checked, onChecked, Modifier.size(44.dp).semantics {
            contentDescription = "我已阅读并同意用户协议和隐私政策"
        }, enabled = enabled)
        LoginFitText("同意", Modifier.width(28.dp), 12f, 44.dp, color = Color(0xFFDAD6D0))
        // Links open through the platform URI handler. weight(1f) on both buttons splits the
        // remaining width equally.
        TextButton({ uri.openUri("https://login-app.example/terms") }, Modifier.weight(1f).height(44.dp),
            contentPadding = PaddingValues(0.dp)) {
            LoginFitText("《用户协议》", size = 12f, height = 44.dp, color = Color(0xFF9BCBFF))
        }
        TextButton({ uri.openUri("https://login-app.example/privacy") }, Modifier.weight(1f).height(44.dp),
            contentPadding = PaddingValues(0.dp)) {
            LoginFitText("《隐私政策》", size = 12f, height = 44.dp, color = Color(0xFF9BCBFF))
        }
    }
}

/**
 * The line under the login panel: with an invite waiting, it tells that the invite is kept until
 * sign-in finishes. Without one it shows nothing.
 */
@Composable
internal fun EmailLoginHeader(inviteGate: Boolean) {
    if (!inviteGate) return
    // The test tag lets UI tests find the invite banner.
    Box(
        Modifier.padding(top = 12.dp).background(Color(0x24FF9D24), RoundedCornerShape(12.dp))
            .border(1.dp, Color(0x55FF9D24), RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("login-invite-gate"),
    ) {
        Text("登录后将继续加入邀请的频道", color = Color(0xFFFFC464), fontSize = 13.sp)
    }
}

/**
 * requiredSize forces the exact frame size even when the parent offers less. Content taller than
 * the frame scrolls inside it. Clipping comes before the background so the gradient follows the
 * rounded corners. The padding comes before verticalScroll, so it stays outside the scrolled area.
 */
@Composable
internal fun LoginFixedPanel(width: Dp, height: Dp, content: @Composable ColumnScope.() -> Unit) =
    Column(
        Modifier.requiredSize(width, height).testTag("login-fixed-frame").clip(RoundedCornerShape(23.dp))
            .background(Brush.verticalGradient(listOf(Color(0xA60A0B0B), Color(0xCC020303))))
            .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(23.dp))
            .padding(12.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp), content = content,
    )

/**
 * The root exposes test tags as resource ids for UI automation and stacks the image, the scrim and
 * the content.
 */
@Composable
internal fun EmailLoginBackdrop(
    passwordMode: Boolean,
    footer: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) = Box(
    Modifier.fillMaxSize().background(Color(0xFF070707))
        .semantics { testTagsAsResourceId = true }, contentAlignment = Alignment.TopStart,
) {
    Image(
        painter = painterResource(R.drawable.login_v14_r06_refined),
        contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
    )
    // The scrim is darkest at the bottom, lightest just above the middle, and darker again at the
    // top.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
        0f to Color(0x9E000000), .36f to Color(0x30000000),
        .62f to Color(0x70000000), 1f to Color(0xE0000000))))
    // Constraints here exclude the system bars.
    BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
        // keyboard is the IME bottom inset in pixels, and 0 means the keyboard is closed.
        val d = LocalDensity.current; val keyboard = WindowInsets.ime.getBottom(d)
        // Height without the keyboard, so the layout does not jump while the IME is open.
        var baseline by remember(maxWidth) { mutableStateOf(maxHeight) }
        // The height is recorded only after a composition with the keyboard closed; while it is
        // open, the last value is kept. remember is keyed on maxWidth, so a width change such as
        // rotation starts again from the current height.
        if (keyboard == 0) SideEffect { baseline = maxHeight }
        // A height of 740dp or more counts as standard.
        val standard = baseline >= 740.dp
        // The side margin is 6% of the width; a 360dp width gives 21.6dp.
        val margin = maxWidth * .06f
        val frame = loginFrameGeometry(maxWidth.value, baseline.value, passwordMode)
        Column(
            Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In landscape, the hero copy takes the width the panel leaves, side by side with it.
            if (frame.landscape) Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = frame.top.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LoginHeroCopy(20.sp, 25.sp, true, Modifier.weight(1f).padding(end = 24.dp))
                LoginFixedPanel(frame.width.dp, frame.height.dp, content)
            } else {
                // In portrait, the hero copy sits in a box frame.top tall above the panel.
                Box(Modifier.fillMaxWidth().height(frame.top.dp).padding(horizontal = margin, vertical = 20.dp)) {
                    LoginHeroCopy(23.sp, 27.sp, !standard)
                }
                LoginFixedPanel(frame.width.dp, frame.height.dp, content)
            }
            // The footer follows the panel, with 16dp of space at the very end of the scroll.
            footer()
            Spacer(Modifier.height(16.dp))
        }
    }
}
