/*
 * Runs a phone login flow and publishes each step as a LoginUiState. sendSms and login each launch
 * a coroutine that first checks the current state with canSendSms or canLogin. They then call
 * AuthRepository and publish SmsSent, LoggingIn, Success or Error. Any failure becomes one of four
 * fixed messages, chosen from the HTTP status, the JSON error body, the cause chain or the message
 * text. onPhoneEdited moves SmsSent or Error back to Idle.
 */
package com.quatatro.ptt.vm

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val auth: AuthRepository,
) : ViewModel() {
    /**
     * Only this class writes the flow; observers get the read-only state below.
     */
    private val _state = MutableStateFlow<LoginUiState>(LoginUiState.Idle)
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    fun onPhoneEdited() {
        // LoggingIn and Success are left as they are, so editing the phone during a pending login
        // does not change its state.
        if (_state.value is LoginUiState.SmsSent || _state.value is LoginUiState.Error) {
            _state.value = LoginUiState.Idle
        }
    }

    fun sendSms(phone: String) = viewModelScope.launch {
        // Once SmsSent is reached, another SMS can only be requested after onPhoneEdited resets
        // the state to Idle.
        if (!canSendSms(_state.value)) return@launch
        try {
            val r = auth.sendSms(phone)
            _state.update { LoginUiState.SmsSent(r.ttl, r.message) }
        } catch (e: Exception) {
            Log.w(TAG, "sendSms failed", e)
            _state.update { LoginUiState.Error(sendSmsErrorMessage(e)) }
        }
    }

    fun login(phone: String, code: String) = viewModelScope.launch {
        if (!canLogin(_state.value)) return@launch
        // LoggingIn is set before the network call, so a second login during the call fails
        // canLogin and returns.
        _state.update { LoginUiState.LoggingIn }
        try {
            auth.login(phone, code)
            _state.update { LoginUiState.Success }
        } catch (e: HttpException) {
            Log.w(TAG, "login http failed", e)
            _state.update { LoginUiState.Error(loginErrorMessage(e)) }
        } catch (e: Exception) {
            Log.w(TAG, "login failed", e)
            _state.update { LoginUiState.Error(loginErrorMessage(e)) }
        }
    }

    private fun loginErrorMessage(e: HttpException): String = when {
        e.code() == 401 -> CODE_ERROR
        e.code() >= 500 -> LOGIN_ERROR
        else -> {
            // Other HTTP errors: inspect the "message" field of the JSON error body.
            val raw = runCatching {
                // A missing body, a body that is not JSON or a read failure all become an empty
                // string, which gives LOGIN_ERROR.
                e.response()?.errorBody()?.string()
                    ?.let { JSONObject(it).optString("message") }
            }.getOrNull().orEmpty()
            if (raw.contains("验证码") || raw.contains("体验码")) CODE_ERROR else LOGIN_ERROR
        }
    }

    private fun loginErrorMessage(e: Exception): String = when {
        isNetworkFailure(e) -> NETWORK_ERROR
        // These are the same keywords the HTTP branch looks for in the error body.
        e.message.orEmpty().contains("验证码") || e.message.orEmpty().contains("体验码") -> CODE_ERROR
        else -> LOGIN_ERROR
    }

    private fun sendSmsErrorMessage(e: Exception): String = when {
        isNetworkFailure(e) -> NETWORK_ERROR
        else -> SMS_ERROR
    }

    /**
     * Any IOException in the cause chain counts, subclasses included. Failing that, only the
     * top-level message is searched, in lower case, so "Read Timeout" matches.
     */
    private fun isNetworkFailure(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (
                current is UnknownHostException ||
                current is SocketTimeoutException ||
                current is IOException
            ) {
                return true
            }
            current = current.cause
        }
        val msg = error.message.orEmpty().lowercase()
        return msg.contains("unable to resolve host") ||
            msg.contains("failed to connect") ||
            msg.contains("timeout") ||
            msg.contains("network")
    }

    companion object {
        const val TAG = "LoginViewModel"
        const val CODE_ERROR = "体验码错误或已过期，请重新获取或联系提供者"
        const val LOGIN_ERROR = "登录失败，请稍后重试"
        const val NETWORK_ERROR = "网络不通，请检查后重试"
        const val SMS_ERROR = "发送失败，请稍后重试"
    }
}
