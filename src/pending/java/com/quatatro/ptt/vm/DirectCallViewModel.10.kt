package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import retrofit2.HttpException

class DirectCallViewModel : ViewModel() {
    private var idleReleaseJob: Job? = null
    private var idleWarningJob: Job? = null
    private var noAnswerJob: Job? = null
    private var terminalCallScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow<DirectCallUiState>(DirectCallUiState.Idle)

    private fun friendlyStartFailure(e: Exception): String {
        val text = directCallErrorText(e)
        // Checks run over the combined error text, so specific server messages are matched before
        // bare status codes; Retrofit's exception message carries "HTTP <code>", which is what the
        // 409 and 403 checks can catch.
        return when {
            text.contains("对方不在线") || text.contains("1504") -> "对方当前不在线，请稍后再呼叫。"
            text.contains("你正在讲话") -> "正在讲话，请松开 PTT 后再呼叫。"
            text.contains("对方正在讲话") -> "对方正在讲话，请稍后再呼叫。"
            text.contains("你已有私密呼叫") -> "当前已有私密呼叫。"
            text.contains("对方正在私密对讲") -> "对方正在私密对讲中，请稍后再呼叫。"
            text.contains("1506") -> "对方暂时不可呼叫，请稍后再试。"
            text.contains("409") -> "对方暂时不可呼叫，请稍后再试。"
            text.contains("403") || text.contains("仅频道主和管理员") -> "当前账号无权在此频道发起私密呼叫。"
            else -> "私密呼叫发起失败，请稍后再试。"
        }
    }

    private fun friendlyAcceptFailure(message: String): String = when {
        message.contains("你正在讲话") -> "正在讲话，请松开 PTT 后再接听。"
        message.contains("对方正在讲话") -> "对方正在讲话，请稍后接听。"
        message.contains("1506") -> "暂时无法接听，请稍后再试。"
        else -> "接听失败，请返回频道后重试。"
    }

    // Collects the raw error body, its JSON code and message, and the exception message.
    private fun directCallErrorText(e: Exception): String {
        val parts = mutableListOf<String>()
        if (e is HttpException) {
            // The body can be read only once, so it is read here and reused; a body that fails to
            // read or is blank is skipped.
            runCatching { e.response()?.errorBody()?.string() }.getOrNull()?.takeIf { it.isNotBlank() }?.let { body ->
                parts += body
                // A body that is not JSON stays in as raw text only.
                runCatching {
                    val json = JSONObject(body)
                    val code = json.optInt("code", 0)
                    val message = json.optString("message")
                    // A code of 0 counts as absent. For example, {"code":1504,"message":"对方不在线"}
                    // on a 409 gives "<body> 1504 对方不在线 HTTP 409 …".
                    if (code != 0) parts += code.toString()
                    if (message.isNotBlank()) parts += message
                }
            }
        }
        e.message?.takeIf { it.isNotBlank() }?.let { parts += it }
        return parts.joinToString(" ")
    }

    /**
     * Releasing does not count as the current call, although its peer name is still reported
     * below.
     */
    private fun isCurrentCall(callId: String): Boolean = when (val value = _state.value) {
        is DirectCallUiState.Calling -> value.callId == callId
        is DirectCallUiState.Incoming -> value.callId == callId
        is DirectCallUiState.Connecting -> value.callId == callId
        is DirectCallUiState.Active -> value.callId == callId
        else -> false
    }

    private fun isCallingCall(callId: String): Boolean = (_state.value as? DirectCallUiState.Calling)?.callId == callId

    private fun cancelNoAnswerTimer() {
        noAnswerJob?.cancel()
        noAnswerJob = null
    }

    private fun cancelIdleTimers() {
        idleWarningJob?.cancel()
        idleWarningJob = null
        idleReleaseJob?.cancel()
        idleReleaseJob = null
    }

    private fun peerNameForCurrentState(): String? = when (val value = _state.value) {
        is DirectCallUiState.Calling -> value.targetName
        is DirectCallUiState.Incoming -> value.callerName
        is DirectCallUiState.Connecting -> value.peerName
        is DirectCallUiState.Active -> value.peerName
        is DirectCallUiState.Releasing -> value.peerName
        else -> null
    }

    /**
     * This scope is separate from the ViewModel's own, so it must be cancelled here or its work
     * outlives the ViewModel.
     */
    override fun onCleared() {
        terminalCallScope.cancel()
        super.onCleared()
    }

    companion object

    private data class DirectLifecycleTiming(
        val startedAtMs: Long,
        val role: String
    )

    private data class PendingConnectingTerminal(
        val reason: String,
        val peerName: String,
        val sourceGroupId: String
    )
}
