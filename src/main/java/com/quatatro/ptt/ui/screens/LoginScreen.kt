/*
 * Renders the sign-in screen: a phone number and a six-digit code are typed in, checked locally,
 * and passed to the view model's sendSms and login calls. LoginScreen owns the typed text and the
 * local error messages and reads the view model's state flow. A keyed effect turns state changes
 * into navigation, code autofill or a cleared code field. The same stateless LoginPanel is used by
 * both layouts: a compact centered column, or a row that puts the hero copy beside the panel.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel

import com.quatatro.ptt.R
import com.quatatro.ptt.vm.LoginUiState
import com.quatatro.ptt.vm.LoginViewModel

/**
 * Brand mark size in dp and wordmark size in sp, used only by BrandHeader and D01BrandWordmark.
 */
private const val D01_BRAND_MARK_SIZE = 36
private const val D01_BRAND_TEXT_SIZE = 20

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    compactLogin: Boolean = false,
    vm: LoginViewModel = hiltViewModel(),
) {
    // Phone and code use rememberSaveable, so they survive configuration changes. The two error
    // fields below use plain remember and go back to null when the screen is recreated.
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var phoneError by remember { mutableStateOf<String?>(null) }
    var codeError by remember { mutableStateOf<String?>(null) }
    // Each new value emitted by the view model's state recomposes the screen. It drives both the
    // effect below and every enabled flag and hint inside LoginPanel.
    val state by vm.state.collectAsState()

    // The effect restarts only when the new state is unequal to the previous key. So
    // onLoginSuccess runs once per state change, not on every recomposition.
    LaunchedEffect(state) {
        // The explicit casts inside the branches are needed because state is a delegated property,
        // and Kotlin will not smart-cast it.
        when (state) {
            is LoginUiState.Success -> onLoginSuccess()
            is LoginUiState.SmsSent -> {
                // Fill in the code automatically when the SMS hint carries it
                val m = Regex("体验码\\s*(\\d{6})").find((state as LoginUiState.SmsSent).message.orEmpty())?.groupValues?.getOrNull(1)
                // With no match, whatever the user already typed is kept.
                if (m != null) code = m
            }
            is LoginUiState.Error -> {
                // An expired or wrong code clears the field and is shown as the code error
                if ((state as LoginUiState.Error).message == "体验码错误或已过期，请重新获取或联系提供者") {
                    code = ""
                    codeError = (state as LoginUiState.Error).message
                }
            }
            else -> {}
        }
    }

    // Checks only the length, so any 11 characters pass. A 10-digit entry such as 1380013800 sets
    // phoneError and returns false, and the caller then skips the view model call.
    fun validatePhone(): Boolean {
        if (phone.length != 11) {
            phoneError = "请输入 11 位手机号"
            return false
        }
        phoneError = null
        return true
    }

    // Also checks only the length. In onLogin it runs after validatePhone with &&, so when the
    // phone is invalid codeError is left unchanged.
    fun validateCode(): Boolean {
        if (code.length != 6) {
            codeError = "请输入 6 位体验码"
            return false
        }
        codeError = null
        return true
    }

    // Children are stacked in order: the dark fill, the cropped photo, the gradient scrim, then
    // the content. Each later child draws over the earlier ones.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070707))
            .testTag("b093-login-shell"),
    ) {
        Image(
            painter = painterResource(R.drawable.login_v14_r06_refined),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The scrim darkens the photo most at the bottom (alpha E0) and at the top (9E), and least
        // around 36 percent of the height (30). This keeps the text readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.00f to Color(0x9E000000),
                        0.36f to Color(0x30000000),
                        0.62f to Color(0x70000000),
                        1.00f to Color(0xE0000000),
                    ),
                ),
        )
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Both branches pass identical values and callbacks to LoginPanel. The compact branch
            // drops LoginHeroCopy and gives the panel the full padded width.
            if (compactLogin) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 17.dp)
                        .testTag("b093-login-compact-content"),
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Arrangement.Center centers the spacer and the panel as one group, so the
                    // panel sits 5dp below the true vertical center.
                    Spacer(Modifier.height(10.dp))
                    LoginPanel(
                        phone = phone,
                        code = code,
                        state = state,
                        phoneError = phoneError,
                        codeError = codeError,
                        compactLogin = true,
                        showInviteHint = state !is LoginUiState.SmsSent,
                        onPhoneChange = {
                            phone = it
                            phoneError = null
                        },
                        onCodeChange = {
                            code = it
                            codeError = null
                        },
                        onGetCode = { if (validatePhone()) vm.sendSms(phone) },
                        onLogin = { if (validatePhone() && validateCode()) vm.login(phone, code) },
                        modifier = Modifier.testTag("b093-login-compact-panel"),
                    )
                }
            } else {
                // The weights share the width left after the 22dp side padding. They total 1.86 +
                // 0.9 + 1.0 = 3.76, giving the hero copy about 49 percent, the gap about 24
                // percent and the panel about 27 percent.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 22.dp)
                        .testTag("b093-login-cockpit-grid"),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LoginHeroCopy(
                        titleSize = 23.sp,
                        titleLineHeight = 30.sp,
                        compact = false,
                        modifier = Modifier
                            .weight(1.86f)
                            .padding(start = 8.dp),
                    )
                    Spacer(modifier = Modifier.weight(0.9f))
                    LoginPanel(
                        phone = phone,
                        code = code,
                        state = state,
                        phoneError = phoneError,
                        codeError = codeError,
                        compactLogin = false,
                        showInviteHint = state !is LoginUiState.SmsSent,
                        onPhoneChange = {
                            phone = it
                            phoneError = null
                        },
                        onCodeChange = {
                            code = it
                            codeError = null
                        },
                        onGetCode = { if (validatePhone()) vm.sendSms(phone) },
                        onLogin = { if (validatePhone() && validateCode()) vm.login(phone, code) },
                        modifier = Modifier
                            .weight(1.0f)
                            .testTag("b093-login-panel"),
                    )
                }
            }
        }
    }
}

/**
 * The column aligns to Start, so BrandHeader sits at the left. Each Text overrides this with
 * CenterHorizontally and is centered within the full column width.
 */
@Composable
fun LoginHeroCopy(
    titleSize: TextUnit,
    titleLineHeight: TextUnit,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BrandHeader()
        // The compact variant uses a shorter gap between the brand row and the title: 58dp instead
        // of 78dp.
        Spacer(Modifier.height(if (compact) 58.dp else 78.dp))
        // The title is held to one line, so a large titleSize in a narrow column cuts the text off
        // instead of wrapping it.
        Text(
            text = "实时对讲，即按即说",
            color = Color(0xB8FFF8ED),
            fontSize = titleSize,
            fontWeight = FontWeight.Bold,
            lineHeight = titleLineHeight,
            maxLines = 1,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "频道连接团队，语音直达现场",
            color = Color(0x75FFF8ED),
            fontSize = if (compact) 11.sp else 12.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
    }
}

/**
 * Places the launcher icon and the wordmark side by side, 11dp apart and vertically centered.
 */
@Composable
private fun BrandHeader() {
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_launcher_freetalker),
            contentDescription = null,
            modifier = Modifier.size(D01_BRAND_MARK_SIZE.dp),
        )
        D01BrandWordmark()
    }
}

@Composable
private fun D01BrandWordmark() {
    Text(
        text = "FreeTalker",
        color = Color.White,
        fontSize = D01_BRAND_TEXT_SIZE.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/**
 * Holds no state of its own. Every value and callback comes from LoginScreen, so both layouts show
 * identical data and route edits through the same handlers. compactLogin only shrinks sizes,
 * padding and corner radii.
 */
@Composable
private fun LoginPanel(
    phone: String,
    code: String,
    state: LoginUiState,
    phoneError: String?,
    codeError: String?,
    compactLogin: Boolean,
    showInviteHint: Boolean,
    onPhoneChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onGetCode: () -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // smsHint is non-null only while the state is SmsSent.
    val smsHint = (state as? LoginUiState.SmsSent)?.message
    // A local codeError takes precedence over the state's Error message. After the user edits the
    // code, codeError becomes null, but an Error state still shows its own message until the state
    // changes.
    val errorHint = codeError ?: (state as? LoginUiState.Error)?.message
    // These are the small text size and line height shared by the hint, error and legal lines,
    // slightly smaller in compact mode.
    val s10 = if (compactLogin) 9.sp else 10.5f.sp
    val s13 = if (compactLogin) 12.sp else 14.sp
    val buttonSize = if (compactLogin) 12.sp else 13.sp

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(if (compactLogin) 18.dp else 23.dp))
            .background(
                Brush.verticalGradient(
                    0.00f to Color(0x3D0A0B0B),
                    1.00f to Color(0x5C020303),
                ),
            )
            .border(1.dp, Color(0x1AFFFFFF), RoundedCornerShape(if (compactLogin) 18.dp else 23.dp))
            .padding(
                start = if (compactLogin) 11.dp else 12.dp,
                top = if (compactLogin) 11.dp else 14.dp,
                end = if (compactLogin) 11.dp else 12.dp,
                bottom = if (compactLogin) 8.dp else 9.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(if (compactLogin) 6.dp else 7.dp),
    ) {
        // LoginScreen passes false once the state is SmsSent, so this line disappears after a code
        // has been sent.
        if (showInviteHint) {
            Text(
                text = "登录后继续查看频道邀请",
                color = Color(0xFFFFC464),
                fontSize = s10,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                lineHeight = s13,
            )
        }

        LoginTextField(
            value = phone,
            onValueChange = onPhoneChange,
            label = "手机号",
            keyboardType = KeyboardType.Phone,
            compact = compactLogin,
        )

        // The Text is always laid out, showing a blank transparent space when there is no error.
        // This reserves at least 12dp or 14dp of height, so the code row does not jump when an
        // error appears or clears.
        Text(
            text = phoneError ?: " ",
            color = if (phoneError != null) Color(0xFFFF8A70) else Color.Transparent,
            fontSize = s10,
            modifier = Modifier.heightIn(min = if (compactLogin) 12.dp else 14.dp),
            lineHeight = s13,
            maxLines = 1,
            overflow = TextOverflow.Clip,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LoginTextField(
                value = code,
                onValueChange = onCodeChange,
                label = "体验码",
                keyboardType = KeyboardType.Number,
                compact = compactLogin,
                modifier = Modifier.weight(1f),
            )
            // The get-code button is disabled while logging in and after success. It stays enabled
            // in SmsSent, so the user can request another code.
            TextButton(
                onClick = onGetCode,
                enabled = state !is LoginUiState.LoggingIn && state !is LoginUiState.Success,
                modifier = Modifier.heightIn(min = if (compactLogin) 40.dp else 44.dp),
                contentPadding = PaddingValues(horizontal = if (compactLogin) 8.dp else 10.dp, vertical = 0.dp),
            ) {
                Text(
                    text = "获取体验码",
                    color = Color(0xFFFF9D24),
                    fontSize = buttonSize,
                    lineHeight = if (compactLogin) 14.sp else 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // The login button is disabled only while logging in. Validation happens in the onLogin
        // callback, not through this flag.
        Button(
            onClick = onLogin,
            enabled = state !is LoginUiState.LoggingIn,
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compactLogin) 42.dp else 44.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFF8A1F),
                contentColor = Color(0xFF120800),
            ),
        ) {
            Text(
                text = "登录 / 注册",
                fontWeight = FontWeight.Bold,
                fontSize = if (compactLogin) 14.sp else 15.sp,
                lineHeight = if (compactLogin) 17.sp else 18.sp,
                color = Color.Unspecified,
                maxLines = 1,
            )
        }

        // Shows the server's SMS message in amber when one exists, and otherwise the default note
        // in dim white. Its minimum height keeps the space below stable.
        Text(
            text = smsHint ?: "未注册账号将自动创建",
            color = if (smsHint != null) Color(0xFFFFC464) else Color(0x99FFFFFF),
            fontSize = s10,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (compactLogin) 12.dp else 14.dp),
            textAlign = TextAlign.Center,
            lineHeight = s13,
            maxLines = 2,
            overflow = TextOverflow.Clip,
        )
        // Unlike the phone error, this line is added only when a message exists, so the legal text
        // below moves down when it appears.
        if (errorHint != null) {
            Text(
                text = errorHint,
                color = Color(0xFFFF5A4F),
                fontSize = if (compactLogin) 11.sp else 12.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                lineHeight = if (compactLogin) 14.sp else 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            text = "登录即代表同意用户协议和隐私政策",
            color = Color(0x88FFFFFF),
            fontSize = s10,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (compactLogin) 12.dp else 14.dp),
            textAlign = TextAlign.Center,
            lineHeight = s13,
            maxLines = 2,
            overflow = TextOverflow.Clip,
        )
    }
}

/**
 * The label is passed as a placeholder, so it shows only while the field is empty. isError is
 * fixed to false, so errors never restyle the field and are shown only by the separate Texts in
 * LoginPanel. The keyboard type only chooses the soft keyboard and does not filter characters.
 */
@Composable
private fun LoginTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = {
            Text(
                text = label,
                color = Color(0x66FFFFFF),
                fontSize = if (compact) 14.sp else 15.sp,
                lineHeight = if (compact) 20.sp else 21.sp,
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        },
        shape = RoundedCornerShape(13.dp),
        singleLine = true,
        isError = false,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 52.dp else 54.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = Color(0xFFFFF8ED),
            unfocusedTextColor = Color(0xFFFFF8ED),
            focusedContainerColor = Color(0x0BFFFFFF),
            unfocusedContainerColor = Color(0x0BFFFFFF),
            cursorColor = Color(0xFFFF9D24),
            focusedIndicatorColor = Color(0x1AFFFFFF),
            unfocusedIndicatorColor = Color(0x1AFFFFFF),
            focusedLabelColor = Color(0xAAFFFFFF),
            unfocusedLabelColor = Color(0xAAFFFFFF),
        ),
        textStyle = androidx.compose.ui.text.TextStyle(
            fontSize = if (compact) 14.sp else 15.sp,
            lineHeight = if (compact) 20.sp else 21.sp,
        ),
    )
}
