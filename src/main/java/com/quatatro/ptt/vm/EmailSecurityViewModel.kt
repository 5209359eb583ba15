/*
 * Runs the screen for email-verified password setup and account deletion, keeping all UI data in
 * one state flow that every step replaces by copy. openPassword loads the profile and binds a
 * login-setup owner. savePassword, send and submit reuse that owner and call requireSetupOwner
 * with it after remote calls, before they publish results. The busy flag stops a second operation
 * while one runs. Deletion saves a receipt to private preferences so that query can check progress
 * later from that receipt alone.
 */
package com.quatatro.ptt.vm

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.EmailAuthRepository
import com.quatatro.ptt.data.LoginSetupOwner
import com.quatatro.ptt.data.LoginSetupSessionChanged
import com.quatatro.ptt.data.LoginSetupStore
import com.quatatro.ptt.data.PasswordFlowUnavailable
import com.quatatro.ptt.data.PasswordSetupExpired
import com.quatatro.ptt.data.dto.EmailDeletionProof
import com.quatatro.ptt.data.dto.EmailReceipt
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The ViewModel is built by Hilt; the application context is used only at construction to open the
 * receipt preferences and the setup store.
 */
@HiltViewModel
class EmailSecurityViewModel @Inject constructor(
    private val auth: EmailAuthRepository,
    @ApplicationContext context: Context,
): ViewModel() {
    /**
     * Updates never mutate this object in place; each one writes a copy, so collectors see every
     * step.
     */
    private val mutable = MutableStateFlow(EmailSecurityState())
    val state: StateFlow<EmailSecurityState> = mutable.asStateFlow()
    /**
     * Holds the keys requestId, receiptToken and expiresAt written by submit; query and hasReceipt
     * read them back.
     */
    private val receipts = context.getSharedPreferences("deletion_receipt", Context.MODE_PRIVATE)
    private val setupStore = LoginSetupStore(context)
    /**
     * Caches the deletion proof so a retried submit reuses it instead of requesting a new one with
     * the same code; send and reset clear it.
     */
    private var proof: EmailDeletionProof? = null
    /**
     * Stays null until openPassword confirms the password flow or send captures the current owner;
     * savePassword refuses to run without it.
     */
    private var owner: LoginSetupOwner? = null

    fun openPassword() = viewModelScope.launch {
        // The check and the busy write below happen before any suspension, so two taps on the main
        // dispatcher cannot both pass.
        if (mutable.value.busy) return@launch
        mutable.value = mutable.value.copy(
            busy = true, challengeId = null, message = null, passwordSaved = false)
        try {
            val previous = owner
            val setupOwner = auth.currentSetupOwner()
            // A different login session must not see the previous account's details
            if (previous != setupOwner) {
                mutable.value = mutable.value.copy(
                    passwordAvailable = false,
                    passwordFlowAvailable = false,
                    profileLoaded = false,
                    emailMasked = null,
                    loginName = null,
                )
            }
            // Cleared before loading, so a failure below leaves savePassword asking the user to
            // reopen the screen.
            owner = null
            val profile = auth.profile()
            auth.requireSetupOwner(setupOwner)
            // An existing password means a change must be verified by email code; with none,
            // savePassword takes the direct initial-password path.
            mutable.value = mutable.value.copy(
                requiresVerification = profile.passwordAvailable,
                passwordAvailable = profile.passwordAvailable,
                passwordFlowAvailable = false,
                profileLoaded = true,
                emailMasked = profile.emailMasked,
                loginName = profile.loginName,
            )
            // A nested try keeps a flow-availability failure from discarding the profile that was
            // just shown.
            try {
                auth.requirePasswordFlowV2()
                auth.requireSetupOwner(setupOwner)
                owner = setupOwner
                mutable.value = mutable.value.copy(passwordFlowAvailable = true)
            } catch (exception: PasswordFlowUnavailable) {
                mutable.value = mutable.value.copy(
                    message = "密码设置暂不可用，请稍后重试",
                    passwordFlowAvailable = false,
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // If this recheck throws, the outer handler takes over and shows the load-failure
                // path instead of the flow message.
                auth.requireSetupOwner(setupOwner)
                mutable.value = mutable.value.copy(
                    message = "密码设置暂不可用，请稍后重试",
                    passwordFlowAvailable = false,
                )
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Only a session change wipes the shown account details; other failures keep whatever
            // was already loaded.
            val sessionChanged = exception is LoginSetupSessionChanged
            mutable.value = mutable.value.copy(
                message = if (exception is PasswordFlowUnavailable) {
                    "密码设置暂不可用，请稍后重试"
                } else {
                    "账号信息加载失败，请重试"
                },
                passwordAvailable = if (sessionChanged) false else mutable.value.passwordAvailable,
                passwordFlowAvailable = false,
                profileLoaded = if (sessionChanged) false else mutable.value.profileLoaded,
                emailMasked = if (sessionChanged) null else mutable.value.emailMasked,
                loginName = if (sessionChanged) null else mutable.value.loginName,
            )
        } finally {
            // Runs on success, failure and cancellation alike, so the screen is never left locked.
            mutable.value = mutable.value.copy(busy = false)
        }
    }

    /**
     * Checks run in order: password rules, confirmation match, bound owner, then the direct or the
     * verified save path.
     */
    fun savePassword(password: String, confirmation: String, code: String) =
        viewModelScope.launch {
            if (mutable.value.busy) return@launch
            EmailSecurityFeedback.passwordProblem(password)?.let {
                mutable.value = mutable.value.copy(message = it)
                return@launch
            }
            if (password != confirmation) {
                mutable.value = mutable.value.copy(message = "两次密码不一致")
                return@launch
            }
            val setupOwner = owner ?: run {
                mutable.value = mutable.value.copy(message = "请重新打开密码设置")
                return@launch
            }
            // No verification needed: the password is set directly with the owner alone.
            if (!mutable.value.requiresVerification) {
                mutable.value = mutable.value.copy(busy = true, message = null)
                try {
                    auth.initialPassword(password, setupOwner)
                    auth.requireSetupOwner(setupOwner)
                    setupStore.preferPassword()
                    mutable.value = mutable.value.copy(
                        message = "密码已设置",
                        passwordSaved = true,
                        passwordAvailable = true,
                    )
                } catch (exception: PasswordSetupExpired) {
                    // Switches to the verified path, so the next attempt needs a challenge from
                    // send and a code.
                    mutable.value = mutable.value.copy(
                        message = "验证权限已过期，请验证邮箱",
                        requiresVerification = true,
                    )
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    mutable.value = mutable.value.copy(message = "密码保存失败，请重试")
                } finally { mutable.value = mutable.value.copy(busy = false) }
                return@launch
            }
            // Without a challenge or a six-digit code, this returns without any message.
            val challenge = mutable.value.challengeId ?: return@launch
            if (!code.matches(Regex("[0-9]{6}"))) return@launch
            mutable.value = mutable.value.copy(busy = true, message = null)
            try {
                // Read before the call so the message tells a change ("密码已修改") from a first setup.
                val changing = mutable.value.passwordAvailable
                auth.setPassword(challenge, code, password, setupOwner)
                auth.requireSetupOwner(setupOwner)
                setupStore.preferPassword()
                mutable.value = mutable.value.copy(
                    challengeId = null,
                    message = if (changing) "密码已修改" else "密码已设置",
                    passwordSaved = true,
                    passwordAvailable = true,
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                mutable.value = mutable.value.copy(
                    message = EmailSecurityFeedback.message(exception, "密码保存失败，请重试"))
            } finally { mutable.value = mutable.value.copy(busy = false) }
        }

    /**
     * Ignored while busy; profile fields and retryAt survive, so the resend cooldown still holds
     * after a reset.
     */
    fun reset() {
        if (mutable.value.busy) return
        owner = null
        proof = null
        mutable.value = mutable.value.copy(
            challengeId = null,
            message = null,
            passwordSaved = false,
        )
    }

    fun send(purpose: String) = viewModelScope.launch {
        // Blocks resends until the server cooldown ends.
        if (mutable.value.busy || System.currentTimeMillis() < mutable.value.retryAt) return@launch
        mutable.value = mutable.value.copy(busy = true, challengeId = null, message = null)
        proof = null
        try {
            // For set_password, the password flow is checked before any code is requested.
            if (purpose == "set_password") auth.requirePasswordFlowV2()
            // Reuses the bound owner, or captures the current one and binds it for later submits.
            val setupOwner = owner ?: auth.currentSetupOwner().also { owner = it }
            val challenge = auth.challenge(purpose, setupOwner)
            auth.requireSetupOwner(setupOwner)
            // retryAfter is in seconds; for example 60 sets retryAt to now plus 60000 ms.
            mutable.value = mutable.value.copy(
                challengeId = challenge.challengeId,
                retryAt = System.currentTimeMillis() + challenge.retryAfter * 1_000L,
                message = "验证码已发送到登录邮箱")
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            mutable.value = mutable.value.copy(
                message = EmailSecurityFeedback.message(exception, "发送失败，请检查网络；如登录已过期请重新登录"))
        } finally { mutable.value = mutable.value.copy(busy = false) }
    }

    fun submit(purpose: String, code: String, password: String, confirmed: Boolean) = viewModelScope.launch {
        val challenge = mutable.value.challengeId ?: return@launch
        // The challenge is checked first; only the code length is checked here, and deletion also
        // requires the confirmed box.
        if (mutable.value.busy || code.length != 6 || purpose == "delete_account" && !confirmed) return@launch
        if (purpose == "set_password") {
            EmailSecurityFeedback.passwordProblem(password)?.let {
                mutable.value = mutable.value.copy(message = it)
                return@launch
            }
        }
        mutable.value = mutable.value.copy(busy = true, message = null)
        try {
            if (purpose == "set_password") {
                // This path passes no owner and does no owner recheck, unlike savePassword.
                auth.setPassword(challenge, code, password)
                mutable.value = mutable.value.copy(
                    challengeId = null,
                    message = "密码已设置",
                )
            } else {
                // Deletion requires an owner bound earlier by openPassword or send; without one,
                // the handler below shows the deletion message.
                val setupOwner = owner ?: throw LoginSetupSessionChanged()
                auth.requireSetupOwner(setupOwner)
                val eligibility = proof ?: auth.deletionProof(challenge, code, setupOwner).also { proof = it }
                auth.requireSetupOwner(setupOwner)
                // The receipt is committed synchronously before the delete call, so query can
                // check progress even if the delete outcome is unknown; a failed commit makes
                // check throw into the handler below.
                check(receipts.edit().putString("requestId", eligibility.requestId)
                    .putString("receiptToken", eligibility.receiptToken)
                    .putString("expiresAt", eligibility.receiptExpiresAt).commit())
                val status = auth.delete(eligibility, setupOwner)
                // Any status other than "not_requested" marks the account as deleted.
                mutable.value = mutable.value.copy(
                    message = "注销处理中，可在登录页查询进度", deleted = status.status != "not_requested")
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            mutable.value = mutable.value.copy(
                message = EmailSecurityFeedback.message(
                    exception,
                    if (purpose == "set_password") {
                        "密码保存未确认成功，请检查网络或重新登录后重试"
                    } else {
                        "注销未确认完成，请先查询注销进度"
                    },
                ),
            )
        } finally { mutable.value = mutable.value.copy(busy = false) }
    }

    /**
     * Needs no login: it returns silently when no receipt is stored and sends only requestId and
     * token, never expiresAt.
     */
    fun query() = viewModelScope.launch {
        if (mutable.value.busy) return@launch
        val requestId = receipts.getString("requestId", null) ?: return@launch
        val token = receipts.getString("receiptToken", null) ?: return@launch
        mutable.value = mutable.value.copy(busy = true)
        try {
            val status = auth.deletionStatus(EmailReceipt(requestId, token))
            mutable.value = mutable.value.copy(message = when (status.status) {
                "deleted" -> "账号已注销"
                "not_requested" -> "尚未提交注销，请登录后继续"
                else -> "注销仍在处理中"
            })
        } catch (exception: Exception) {
            mutable.value = mutable.value.copy(message = "暂时无法查询；回执有效期 7 天，请稍后重试")
        } finally { mutable.value = mutable.value.copy(busy = false) }
    }

    /**
     * Only the requestId key decides whether the query option applies.
     */
    fun hasReceipt() = receipts.contains("requestId")
}
