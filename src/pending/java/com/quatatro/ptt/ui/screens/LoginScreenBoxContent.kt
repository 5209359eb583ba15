/*
 * Lays out the phone-and-SMS-code login screen inside a BoxWithConstraints scope, picking a
 * side-by-side row for wide windows and a scrolling column otherwise. Padding, text sizes and gaps
 * are derived from the measured width and height. Both layouts hand the same state holders to
 * LoginPanel and route its callbacks back into those MutableState fields and the view model.
 * Sending an SMS or logging in reaches the view model only after validatePhone, and for login also
 * validateCode, return true.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatatro.ptt.vm.LoginUiState
import com.quatatro.ptt.vm.LoginViewModel

/**
 * Holds no state of its own; every field is owned by the caller and is read or written on each
 * recomposition and callback.
 */
internal class LoginScreenBoxContent(
    private val hasPendingInvite: Boolean,
    private val phone: MutableState<String>,
    private val code: MutableState<String>,
    private val vm: LoginViewModel,
    private val uiState: State<LoginUiState>,
    private val phoneError: MutableState<String?>,
    private val codeError: MutableState<String?>,
) {
@Composable
    fun BoxWithConstraintsScope.Content() {
        // A height under 740dp counts as compact, e.g. 700dp gives 20dp vertical padding and a
        // 58dp hero gap instead of 40dp and 132dp.
        val compact = remember(maxWidth, maxHeight) { maxHeight < 740.dp }
        val wide = maxWidth >= 700.dp
        val contentPadH = if (wide) 48.dp else 22.dp
        val contentPadV = if (compact) 20.dp else 40.dp
        // Wide wins over compact here: at 800dp by 600dp the window is both, so the title is 28sp
        // and the body 33sp, while vertical padding still uses the compact 20dp.
        val titleSize = if (wide) 28.sp else if (compact) 23.sp else 25.sp
        val bodySize = if (wide) 33.sp else if (compact) 27.sp else 30.sp
        val heroGap = if (compact) 58.dp else 132.dp
        val bottomGap = if (compact) 14.dp else 24.dp

        if (wide) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .padding(horizontal = contentPadH, vertical = contentPadV),
                horizontalArrangement = Arrangement.spacedBy(34.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the hero text whatever width is left after the panel, which is
                // capped at 360dp. Both calls pass compact as false even when the window is short.
                LoginHeroCopy(
                    titleSize = titleSize,
                    bodySize = bodySize,
                    compact = false,
                    modifier = Modifier.weight(1f),
                )
                // These callbacks repeat the column branch's callbacks exactly, so a change to one
                // must be made in both.
                LoginPanel(
                    phone = phone.value,
                    code = code.value,
                    ui = uiState.value,
                    phoneError = phoneError.value,
                    codeError = codeError.value,
                    compact = false,
                    awaitingBinding = hasPendingInvite,
                    onPhoneChange = { raw ->
                        val d = raw.filter { it.isDigit() }.take(11)
                        val phoneChanged = d != phone.value
                        if (phoneChanged) {
                            // Only a real change to the digits resets the code. Typing a letter
                            // into "1381234" filters back to the same digits, so the code and its
                            // error are kept. A phone error clears only once 11 digits are
                            // present.
                            code.value = ""
                            codeError.value = null
                            // The view model is told about the edit only when the filtered number
                            // differs from the stored one.
                            vm.onPhoneEdited()
                        }
                        phone.value = d
                        if (phoneError.value != null && phone.value.length == 11) phoneError.value = null
                    },
                    onCodeChange = { raw ->
                        val d = raw.filter { it.isDigit() }
                        code.value = d.take(6)
                        if (codeError.value != null && code.value.length == 6) codeError.value = null
                    },
                    onSendSms = {
                        if (validatePhone(phone, phoneError)) {
                            // Nothing is sent when validatePhone returns false.
                            vm.sendSms(phone.value)
                        }
                    },
                    onLogin = {
                        if (validatePhone(phone, phoneError) && validateCode(code, codeError)) {
                            // && short-circuits, so the code is not checked while the phone check
                            // fails.
                            vm.login(phone.value, code.value)
                        }
                    },
                    modifier = Modifier.widthIn(max = 360.dp),
                )
            }
        } else {
            // verticalScroll sits after imePadding, so the column scrolls within the space left
            // above the keyboard when its content is taller.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = contentPadH, vertical = contentPadV),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                LoginHeroCopy(
                    titleSize = titleSize,
                    bodySize = bodySize,
                    compact = compact,
                )
                // The hero gap is 58dp when compact and 132dp otherwise, separating the copy from
                // the panel.
                Spacer(Modifier.height(heroGap))
                // In this branch compact is passed through, so short screens get the panel's
                // compact form.
                LoginPanel(
                    phone = phone.value,
                    code = code.value,
                    ui = uiState.value,
                    phoneError = phoneError.value,
                    codeError = codeError.value,
                    compact = compact,
                    awaitingBinding = hasPendingInvite,
                    onPhoneChange = { raw ->
                        val d = raw.filter { it.isDigit() }.take(11)
                        val phoneChanged = d != phone.value
                        if (phoneChanged) {
                            code.value = ""
                            codeError.value = null
                            vm.onPhoneEdited()
                        }
                        phone.value = d
                        if (phoneError.value != null && phone.value.length == 11) phoneError.value = null
                    },
                    onCodeChange = { raw ->
                        val d = raw.filter { it.isDigit() }
                        code.value = d.take(6)
                        if (codeError.value != null && code.value.length == 6) codeError.value = null
                    },
                    onSendSms = {
                        if (validatePhone(phone, phoneError)) {
                            vm.sendSms(phone.value)
                        }
                    },
                    onLogin = {
                        if (validatePhone(phone, phoneError) && validateCode(code, codeError)) {
                            vm.login(phone.value, code.value)
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .widthIn(max = 360.dp),
                )
                // Keeps 14dp or 24dp below the panel, so the panel does not end flush with the
                // bottom padding when scrolled to the end.
                Spacer(Modifier.height(bottomGap))
            }
        }
    }
}
