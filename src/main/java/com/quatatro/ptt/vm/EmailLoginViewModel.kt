/*
 * Drives an email sign-in screen: it requests a one-time code or recovery challenge, logs in by
 * code or password, resets a password, and hands off once the repository confirms the resulting
 * setup is still owned. Each action reads and writes one EmailLoginState flow, and refuses to
 * start while busy or after success. Before its suspending call, each action records the current
 * generation. A result or error is applied only if no edit or restart bumped the generation in the
 * meantime, but busy is cleared in every case.
 */
package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.EmailAuthRepository
import com.quatatro.ptt.data.LoginSetupOwner
import com.quatatro.ptt.data.LoginSetupSessionChanged
import com.quatatro.ptt.data.LoginSetupStore
import com.quatatro.ptt.data.PasswordFlowUnavailable
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class EmailLoginViewModel @Inject constructor(
    private val auth: EmailAuthRepository,
    private val setupStore: LoginSetupStore,
) : ViewModel() {
    private val mutable = MutableStateFlow(EmailLoginState())
    val state: StateFlow<EmailLoginState> = mutable.asStateFlow()

    // Bumped on edits and restarts so that late responses from older requests are ignored.
    private var generation = 0
    /**
     * Set once onContinue has run, so a repeated continueIfOwned call cannot navigate twice; only
     * restartLogin clears it.
     */
    private var navigated = false

    fun lastIdentifier(): String = setupStore.lastIdentifier()

    fun preferredPasswordMode(): Boolean = setupStore.passwordMode()

    /**
     * Ignored while a call is in flight, so a running request is not reset underneath itself;
     * otherwise the generation bump discards any late result and the state returns to defaults.
     */
    fun restartLogin() {
        if (!mutable.value.busy) {
            generation += 1
            navigated = false
            mutable.value = EmailLoginState()
        }
    }

    /**
     * Returns early unless a setup exists, success is set, no login name is still needed and
     * navigation has not happened. The ownership check suspends, so the state is checked again
     * afterwards; an edit, restart or second caller during the wait then prevents navigation.
     */
    suspend fun continueIfOwned(onContinue: () -> Unit) {
        val current = mutable.value
        val setup = current.setup ?: return
        if (!current.success || current.needsLoginName || navigated) return
        val expected = generation
        try {
            auth.requireSetupOwner(LoginSetupOwner(setup.userId, setup.generation))
            currentCoroutineContext().ensureActive()
            if (expected == generation && mutable.value.setup == setup && mutable.value.success && !navigated) {
                navigated = true
                onContinue()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: LoginSetupSessionChanged) {
            if (expected == generation && mutable.value.setup == setup) {
                restartLogin()
                mutable.value = mutable.value.copy(message = "登录已失效，请重新登录")
            }
        }
    }

    /**
     * Clearing the challenge forces a fresh code request before code login, because login refuses
     * to start without a challengeId.
     */
    fun edited() {
        generation += 1
        mutable.value = mutable.value.copy(message = null, challengeId = null)
    }

    fun request(email: String, agreed: Boolean, recovery: Boolean = false) = viewModelScope.launch {
        // Resend throttle: with a retryAfter of 60, retryAt becomes now plus 60000 ms, and
        // requests are dropped until then. Consent is demanded only for non-recovery requests.
        if (mutable.value.busy || (!recovery && !agreed) || mutable.value.success || System.currentTimeMillis() < mutable.value.retryAt) return@launch
        val expected = generation
        mutable.value = mutable.value.copy(busy = true, message = null, challengeId = null)
        try {
            val response = if (recovery) auth.recoveryChallenge(email)
            else {
                val policy = auth.policies()
                auth.request(email, policy)
            }
            if (expected == generation) {
                mutable.value = mutable.value.copy(
                    challengeId = response.challengeId,
                    retryAt = System.currentTimeMillis() + response.retryAfter * 1_000L,
                    message = if (recovery) "请查看注册邮箱" else if (email.contains("@")) "验证码已发送，请查收" else "请查看注册邮箱",
                )
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (expected == generation) {
                mutable.value = mutable.value.copy(message =
                    if (error is PasswordFlowUnavailable) "密码重设暂不可用，请稍后重试"
                    else EmailSecurityFeedback.message(error, "结果未确认，请重试"))
            }
        } finally {
            // Runs even when the generation changed, so busy does not stay set after an edit
            // mid-request.
            mutable.value = mutable.value.copy(busy = false)
        }
    }

    fun login(email: String, code: String, password: String, passwordMode: Boolean, agreed: Boolean) = viewModelScope.launch {
        // Password login skips the consent and challenge checks; code login needs both.
        if (mutable.value.busy || mutable.value.success || (!passwordMode && (!agreed || mutable.value.challengeId == null))) return@launch
        val expected = generation
        mutable.value = mutable.value.copy(busy = true, message = null)
        try {
            val setup = if (passwordMode) auth.loginPassword(email, password) else auth.authenticate(mutable.value.challengeId!!, code)
            if (expected == generation) {
                // Remembers password mode when the user logged in with a password or the returned
                // setup reports one is available.
                setupStore.rememberLogin(email, passwordMode || setup.passwordAvailable)
                // Only code logins can ask for a login name, and only when the store offers it for
                // this setup.
                mutable.value = mutable.value.copy(success = true, setup = setup, needsLoginName = !passwordMode && setupStore.shouldOffer(setup))
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (expected == generation) mutable.value = mutable.value.copy(message = EmailSecurityFeedback.loginMessage(error, passwordMode))
        } finally {
            mutable.value = mutable.value.copy(busy = false)
        }
    }

    // The login form's own calls. It enables them only once consent is given, so they pass it on.
    fun requestCode(email: String) = request(email, agreed = true)

    /**
     * Resending goes through the same path, so the retryAt throttle still applies.
     */
    fun retry(email: String) = requestCode(email)

    fun verify(email: String, code: String) = login(email, code, "", passwordMode = false, agreed = true)

    fun password(email: String, password: String) = login(email, "", password, passwordMode = true, agreed = true)

    fun dismissError() {
        mutable.value = mutable.value.copy(message = null)
    }

    /**
     * Checks run in order: password rule, then confirmation match, then a missing challenge or a
     * code that is not exactly six digits. The last two return silently with no message; "12345"
     * or "1234567" is rejected, while "123456" passes.
     */
    fun recover(email: String, code: String, password: String, confirmation: String) = viewModelScope.launch {
        if (mutable.value.busy || mutable.value.success) return@launch
        val problem = EmailSecurityFeedback.passwordProblem(password)
        if (problem != null) {
            mutable.value = mutable.value.copy(message = problem)
            return@launch
        }
        if (password != confirmation) {
            mutable.value = mutable.value.copy(message = "两次密码不一致")
            return@launch
        }
        val challengeId = mutable.value.challengeId ?: return@launch
        if (!Regex("[0-9]{6}").matches(code)) return@launch
        val expected = generation
        mutable.value = mutable.value.copy(busy = true, message = null)
        try {
            val setup = auth.recover(challengeId, code, password)
            if (expected == generation) {
                // A successful reset leaves a password available, so password mode is remembered
                // and no login name is offered.
                setupStore.rememberLogin(email, true)
                mutable.value = mutable.value.copy(success = true, setup = setup, needsLoginName = false)
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (expected == generation) mutable.value = mutable.value.copy(message = EmailSecurityFeedback.message(error, "密码重设失败，请重试"))
        } finally {
            mutable.value = mutable.value.copy(busy = false)
        }
    }
}
