/*
 * Drives a one-time setup screen shown after an email login, where the user can save a login name,
 * set a password, or skip. All UI state lives in one MutableStateFlow. Each user action runs
 * through act, which launches one coroutine at a time and tags it with the bound owner and the
 * current revision. If bind or cancel changes either value, that run's later results are dropped.
 * Actions end in finish, which records the user as handled and sets complete. The screen then
 * calls continueIfOwned to move on.
 */
package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.EmailAuthRepository
import com.quatatro.ptt.data.EmailLoginOutcome
import com.quatatro.ptt.data.LoginIdentifier
import com.quatatro.ptt.data.LoginSetupOwner
import com.quatatro.ptt.data.LoginSetupSessionChanged
import com.quatatro.ptt.data.LoginSetupStore
import com.quatatro.ptt.data.PasswordSetupExpired
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class LoginSetupViewModel @Inject constructor(
    private val auth: EmailAuthRepository,
    private val store: LoginSetupStore,
) : ViewModel() {
    private val mutable = MutableStateFlow(LoginSetupState())
    val state: StateFlow<LoginSetupState> = mutable.asStateFlow()
    /**
     * Stays null until bind is called. While it is null, act returns without doing anything.
     */
    private var owner: LoginSetupOwner? = null
    /**
     * Only cancel increments this counter. Each run captures the value when it starts, and any
     * later mismatch makes its writes and checks stop.
     */
    private var revision = 0
    /**
     * Holds the running action's Job so that cancel can stop it.
     */
    private var operation: Job? = null

    fun bind(outcome: EmailLoginOutcome) {
        val next = LoginSetupOwner(outcome.userId, outcome.generation)
        // Binding the same user and generation again keeps the current progress instead of
        // resetting it.
        if (owner == next) return
        // Cancelling first bumps the revision, so a run still working for the previous owner
        // discards its results.
        cancel()
        owner = next
        mutable.value = LoginSetupState(savedName = outcome.loginName)
    }

    fun cancel() {
        revision += 1
        operation?.cancel()
        operation = null
        // Clearing challengeId means any code already sent must be requested again.
        mutable.value = mutable.value.copy(busy = false, challengeId = null)
    }

    // Aborts when the bound owner or revision changed before or after the server-side check.
    private suspend fun checkOwner(expected: LoginSetupOwner, version: Int) {
        currentCoroutineContext().ensureActive()
        if (owner != expected || revision != version) throw CancellationException()
        // This suspending call can take time, so the owner and revision are compared again after
        // it returns.
        auth.requireSetupOwner(expected)
        currentCoroutineContext().ensureActive()
        if (owner != expected || revision != version) throw CancellationException()
    }

    private fun act(block: suspend (LoginSetupOwner, Int) -> Unit): Job {
        return viewModelScope.launch {
            val expected = owner ?: return@launch
            val state = mutable.value
            // On viewModelScope's main dispatcher, this check and the busy flag below run without
            // suspending in between. A second tap during a run is therefore ignored.
            if (state.busy || state.complete || state.sessionExpired) return@launch
            val version = revision
            operation = currentCoroutineContext()[Job]
            mutable.value = mutable.value.copy(busy = true, message = null)
            try {
                checkOwner(expected, version)
                block(expected, version)
            } catch (error: CancellationException) {
                // CancellationException is an Exception, so it must be rethrown here or the
                // generic branch below would report it as an error.
                throw error
            } catch (changed: LoginSetupSessionChanged) {
                // Expiry is reported only if this run still owns the screen.
                if (owner == expected && revision == version) {
                    mutable.value = mutable.value.copy(
                        sessionExpired = true,
                        message = "登录已失效，请重新登录",
                    )
                }
            } catch (error: Exception) {
                // Errors from a run that was cancelled or rebound are dropped.
                if (owner != expected || revision != version) return@launch
                // Re-verify the session so a stale owner is reported as expired instead of as the error.
                try {
                    checkOwner(expected, version)
                } catch (changed: LoginSetupSessionChanged) {
                    if (owner == expected && revision == version) {
                        mutable.value = mutable.value.copy(
                            sessionExpired = true,
                            message = "登录已失效，请重新登录",
                        )
                    }
                    return@launch
                } catch (stopped: CancellationException) {
                    throw stopped
                } catch (unverified: Exception) {
                    // The session could not be re-checked, so the original error is reported.
                }
                // The first value is the message. The second value marks the session as expired.
                val described = LoginSetupFeedback.describe(error)
                // The prefix says which step already succeeded. For example, a name that saved
                // before the password step failed is still reported as saved.
                val prefix = when {
                    mutable.value.passwordSaved -> "密码已设置。"
                    mutable.value.savedName != null -> "登录名已保存。"
                    else -> ""
                }
                // An expired session shows its message without the prefix.
                mutable.value = mutable.value.copy(
                    sessionExpired = described.second,
                    message = if (described.second) described.first else prefix + described.first,
                )
            } finally {
                // cancel already clears busy on its own. A stale run must not clear busy for a
                // newer run.
                if (owner == expected && revision == version) {
                    mutable.value = mutable.value.copy(busy = false)
                }
            }
        }
    }

    private suspend fun finish(expected: LoginSetupOwner, version: Int) {
        checkOwner(expected, version)
        // The store write runs on the IO dispatcher. Ownership is checked before and after it, so
        // a stale run never sets complete.
        withContext(Dispatchers.IO) { store.markHandled(expected.userId) }
        checkOwner(expected, version)
        mutable.value = mutable.value.copy(
            challengeId = null,
            complete = true,
            message = null,
        )
    }

    suspend fun continueIfOwned(
        outcome: EmailLoginOutcome,
        onContinue: () -> Unit,
    ) {
        val expected = LoginSetupOwner(outcome.userId, outcome.generation)
        val version = revision
        // Only a completed setup for the same owner continues. Otherwise nothing happens.
        if (!mutable.value.complete || owner != expected) return
        try {
            checkOwner(expected, version)
            onContinue()
        } catch (error: CancellationException) {
            throw error
        } catch (changed: LoginSetupSessionChanged) {
            if (owner == expected && revision == version) {
                mutable.value = mutable.value.copy(
                    complete = false,
                    sessionExpired = true,
                    message = "登录已失效，请重新登录",
                )
            }
        }
    }

    fun savePassword(password: String, confirmation: String, code: String) = act { expected, version ->
        if (mutable.value.passwordSaved) {
            finish(expected, version)
            return@act
        }
        val problem = EmailSecurityFeedback.passwordProblem(password)
        if (problem != null) {
            mutable.value = mutable.value.copy(message = problem)
            return@act
        }
        if (password != confirmation) {
            mutable.value = mutable.value.copy(message = "两次密码不一致")
            return@act
        }
        // This flag is set only after initialPassword throws PasswordSetupExpired. From then on,
        // the path needs a sent challenge and a six-digit code.
        if (mutable.value.requiresVerification) {
            val challenge = mutable.value.challengeId
            if (challenge == null || !code.matches(Regex("[0-9]{6}"))) {
                mutable.value = mutable.value.copy(message = "请输入 6 位验证码")
                return@act
            }
            auth.setPassword(challenge, code, password, expected)
        } else {
            try {
                auth.initialPassword(password, expected)
            } catch (expired: PasswordSetupExpired) {
                // Ownership is checked before the screen switches to verification mode.
                checkOwner(expected, version)
                mutable.value = mutable.value.copy(
                    requiresVerification = true,
                    message = "验证权限已过期，请验证邮箱",
                )
                return@act
            }
        }
        checkOwner(expected, version)
        // passwordSaved is set before finish, so if finish fails, a retry skips the password step.
        mutable.value = mutable.value.copy(passwordSaved = true, challengeId = null)
        store.preferPassword()
        finish(expected, version)
    }

    fun skip() = act { expected, version -> finish(expected, version) }

    fun sendCode(password: String) = act { expected, version ->
        if (System.currentTimeMillis() < mutable.value.retryAt) return@act
        val problem = EmailSecurityFeedback.passwordProblem(password)
        if (problem != null) {
            mutable.value = mutable.value.copy(message = problem)
            return@act
        }
        val challenge = auth.challenge("set_password", expected)
        checkOwner(expected, version)
        mutable.value = mutable.value.copy(
            challengeId = challenge.challengeId,
            retryAt = System.currentTimeMillis() + challenge.retryAfter * 1000L,
            message = "验证码已发送",
        )
    }

    fun save(rawName: String, password: String, code: String) = act { expected, version ->
        val name = rawName.trim(' ')
        if (name.isNotEmpty() && !LoginIdentifier.validName(name)) {
            mutable.value = mutable.value.copy(message = "登录名需字母开头，4—24位字母、数字或下划线")
            return@act
        }
        val passwordProblem = EmailSecurityFeedback.passwordProblem(password)
        if (password.isNotEmpty() && !mutable.value.passwordSaved && passwordProblem != null) {
            mutable.value = mutable.value.copy(message = passwordProblem)
            return@act
        }
        // This is read once, before any suspension, so the password step below uses the challenge
        // that existed when the action started.
        val challenge = mutable.value.challengeId
        if (password.isNotEmpty() && !mutable.value.passwordSaved && (
                challenge == null || !code.matches(Regex("[0-9]{6}"))
            )
        ) {
            mutable.value = mutable.value.copy(message = "请获取并填写6位验证码")
            return@act
        }
        // The comparison is case-insensitive on the entered name. If the lowercased entry already
        // equals savedName, no server call is made.
        if (name.isNotEmpty() && name.lowercase() != mutable.value.savedName) {
            val saved = auth.setLoginName(name, expected)
            checkOwner(expected, version)
            mutable.value = mutable.value.copy(savedName = saved)
        }
        if (password.isNotEmpty() && !mutable.value.passwordSaved) {
            checkOwner(expected, version)
            // The earlier check returned whenever challenge was null under this same condition,
            // and passwordSaved is not changed in between, so challenge is non-null here.
            auth.setPassword(challenge!!, code, password, expected)
            checkOwner(expected, version)
            mutable.value = mutable.value.copy(passwordSaved = true, challengeId = null)
        }
        // With an empty name and empty password, save does the same as skip.
        finish(expected, version)
    }
}
