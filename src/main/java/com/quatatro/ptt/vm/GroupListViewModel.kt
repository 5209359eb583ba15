/*
 * Backs the group list screen and its join dialogs. It exposes read-only StateFlows over private
 * MutableStateFlows and fills them from GroupRepository calls launched in viewModelScope.
 * `refreshNow` reloads the list and then registers every listed group with PresenceRepository.
 * Each join path (by code, public search, QR scan, invite link) either reports the joined group id
 * through a callback, or raises an approval notice and starts a short polling refresh. Failures of
 * create, leave and settings updates all go to the single `leaveError` flow, which the UI clears
 * with `consumeLeaveError`.
 */
package com.quatatro.ptt.vm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.GroupPresence
import com.quatatro.ptt.data.GroupRepository
import com.quatatro.ptt.data.PresenceRepository
import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.data.auth.TokenCache
import com.quatatro.ptt.data.dto.GroupDto
import com.quatatro.ptt.navigation.PendingInvite
import com.quatatro.ptt.util.QrParseResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Hilt supplies the repositories and the token store. The Application is needed because
 * `leaveGroup` passes it to TokenCache.
 */
@HiltViewModel
class GroupListViewModel @Inject constructor(
    application: Application,
    private val repo: GroupRepository,
    private val presence: PresenceRepository,
    private val tokenStore: TokenStore,
) : AndroidViewModel(application) {

    /**
     * Starts as Loading. The `refresh()` in `init` moves it to Success or Error, so the screen
     * never sees an empty Success before the first load.
     */
    private val _state = MutableStateFlow<GroupListUiState>(GroupListUiState.Loading)
    val state: StateFlow<GroupListUiState> = _state.asStateFlow()

    // 当前用户 id
    private val _currentUserId = MutableStateFlow<String?>(null)
    val currentUserId: StateFlow<String?> = _currentUserId.asStateFlow()

    // Real-time presence map: groupId → online/offlineCount snapshot.
    val presenceMap: StateFlow<Map<String, GroupPresence>> = presence.presence

    private val _joinState = MutableStateFlow(JoinUiState())
    val joinState: StateFlow<JoinUiState> = _joinState.asStateFlow()

    // Set when a join request is waiting for approval; cleared once consumed.
    private val _approvalNotice = MutableStateFlow<JoinApprovalNotice?>(null)
    val approvalNotice: StateFlow<JoinApprovalNotice?> = _approvalNotice.asStateFlow()
    fun consumeApprovalNotice() { _approvalNotice.value = null }

    /**
     * Holds at most one polling job. Starting a new one cancels the previous one, so back-to-back
     * pending joins restart a single window instead of stacking pollers.
     */
    private var pendingApprovalRefreshJob: Job? = null
    private fun startPendingApprovalRefresh() {
        pendingApprovalRefreshJob?.cancel()
        pendingApprovalRefreshJob = viewModelScope.launch {
            // 24 rounds of 5 000 ms poll for about 120 s after a pending join. Each silent refresh
            // keeps the current list on screen and hides load errors.
            repeat(24) {
                delay(5_000)
                refreshNow(silent = true)
            }
        }
    }

    // groupId → pending 申请数，仅保存在内存中，由 clearPendingJoinRequestCount 清零。
    private val _pendingJoinRequestCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val pendingJoinRequestCounts: StateFlow<Map<String, Int>> = _pendingJoinRequestCounts.asStateFlow()

    // Scan auto-join confirmation state
    private val _scanConfirmState = MutableStateFlow<ScanConfirmState>(ScanConfirmState.Idle)
    val scanConfirmState: StateFlow<ScanConfirmState> = _scanConfirmState.asStateFlow()

    private val _inviteLinkConfirmState = MutableStateFlow<InviteLinkConfirmState>(InviteLinkConfirmState.Idle)
    val inviteLinkConfirmState: StateFlow<InviteLinkConfirmState> = _inviteLinkConfirmState.asStateFlow()

    // 退出频道等操作失败时的错误提示
    private val _leaveError = MutableStateFlow<String?>(null)
    val leaveError: StateFlow<String?> = _leaveError.asStateFlow()
    fun consumeLeaveError() { _leaveError.value = null }

    init {
        // Hydrate current user id.
        viewModelScope.launch {
            // Any failure reading the stored id leaves `currentUserId` null instead of crashing
            // the init coroutine.
            _currentUserId.value = runCatching { tokenStore.userIdFlow.first() }.getOrNull()
        }
        refresh()
    }

    fun refresh(silent: Boolean = false): Job = viewModelScope.launch {
        refreshNow(silent)
    }

    private suspend fun refreshNow(silent: Boolean = false) {
        // The old ids must be captured before the state is set to Loading. Otherwise the cast sees
        // Loading, the set is empty, and groups that disappeared would stay watched.
        val previousIds = (_state.value as? GroupListUiState.Success)?.groups?.map { it.id }?.toSet().orEmpty()
        // A silent refresh leaves the visible list in place while the request runs.
        if (!silent) {
            _state.value = GroupListUiState.Loading
        }
        try {
            val list = repo.listMyGroups()
            _state.value = GroupListUiState.Success(list)

            // Presence work has its own try, so a presence failure cannot turn an already
            // published Success into Error.
            try {
                // Seed presence from the listed groups' counts so dots are
                // correct on initial render.
                presence.seedFromGroups(list)
                // Example: before {a,b,c}, after {b,c,d}. `previousIds - nextIds` is {a}, so only
                // a is unwatched.
                val nextIds = list.map { it.id }.toSet()
                (previousIds - nextIds).forEach { presence.unwatchGroup(it) }

                // Watch all listed groups, then ensure the presence connection
                // is up and watch them again.
                list.forEach { presence.watchGroup(it.id) }
                // If `ensureConnected` throws, the second watch pass is skipped, but the first
                // pass has already registered every group.
                presence.ensureConnected()
                list.forEach { presence.watchGroup(it.id) }
            } catch (_: Exception) {
                // Presence failures don't affect the loaded list.
            }
        } catch (e: Exception) {
            // A failed silent refresh keeps whatever state was showing, including a stale Success.
            if (!silent) {
                _state.value = GroupListUiState.Error("加载失败，请重试")
            }
        }
    }

    /**
     * Subscribes to presence updates for the currently open group.
     */
    fun subscribeActiveGroup(groupId: String) = viewModelScope.launch {
        // Same pattern as the list: subscribe before and after `ensureConnected`. A connection
        // failure is swallowed after the first subscribe has run.
        presence.subscribeGroup(groupId)
        try {
            presence.ensureConnected()
            presence.subscribeGroup(groupId)
        } catch (_: Exception) { /* ignored */ }
    }

    fun unsubscribeActiveGroup(groupId: String) {
        presence.unsubscribeGroup(groupId)
    }

    /**
     * 刷新某群的 pending 入群申请数（错误都静默丢弃）。
     */
    fun refreshPendingJoinRequestCount(groupId: String): Job = viewModelScope.launch {
        // Runs the suspend variant in viewModelScope. Callers that need to wait for the result can
        // call `refreshPendingJoinRequestCountNow` directly.
        refreshPendingJoinRequestCountNow(groupId)
    }

    suspend fun refreshPendingJoinRequestCountNow(groupId: String) {
        try {
            val list = repo.listJoinRequests(groupId)
            // Counts statuses case-insensitively. Example: ["pending", "PENDING", "approved"]
            // gives 2.
            val pending = list.count { it.status.equals("pending", ignoreCase = true) }
            // Adding the pair replaces only this group's entry and leaves other groups' counts
            // untouched. A failed fetch keeps the previous count.
            _pendingJoinRequestCounts.value = _pendingJoinRequestCounts.value + (groupId to pending)
        } catch (_: Exception) {
            // 网络或后端错误静默丢弃，不影响列表本身
        }
    }

    /**
     * 清零对应群的 pending 申请数。
     */
    fun clearPendingJoinRequestCount(groupId: String) {
        // Removes the key instead of storing 0, so readers see no entry for the group.
        _pendingJoinRequestCounts.value = _pendingJoinRequestCounts.value - groupId
    }

    fun createGroup(
        name: String,
        isPublic: Boolean,
        transmitProtectionSeconds: Int?,
        joinPolicy: String = "open",
        onSuccess: (String) -> Unit,
    ): Job = viewModelScope.launch {
        // Snapshot taken before Loading replaces it. The new group is appended to this snapshot
        // rather than re-fetched. On failure a loaded list is restored; otherwise Error is shown.
        val previous = _state.value as? GroupListUiState.Success
        // With no loaded list, the new group becomes the only entry in the resulting Success.
        val current = previous?.groups ?: emptyList()
        _state.value = GroupListUiState.Loading
        try {
            val newGroup = repo.create(name, isPublic, transmitProtectionSeconds, joinPolicy)
            _state.value = GroupListUiState.Success(current + newGroup)
            // `onSuccess` runs only after the list already contains the new group.
            onSuccess(newGroup.id)
        } catch (e: Exception) {
            if (previous != null) {
                _state.value = previous
                // The restored list stays visible, so the message goes through `leaveError`
                // instead of replacing the list with Error.
                _leaveError.value = "创建失败，请重试"
            } else {
                _state.value = GroupListUiState.Error("创建失败，请重试")
            }
        }
    }

    fun selectTab(tab: JoinTab) {
        // Switching tabs resets the phase and error but keeps the query and the previous search
        // results.
        _joinState.value = _joinState.value.copy(tab = tab, phase = JoinPhase.Idle, lastError = null)
    }

    fun updateQuery(q: String) {
        // ByCode tab only accepts digits, clamped to 6.
        val cleaned = if (_joinState.value.tab == JoinTab.ByCode) {
            // Example: "12a-3456789" becomes "123456". Text typed on other tabs passes through
            // unchanged.
            q.filter { it.isDigit() }.take(6)
        } else {
            q
        }
        _joinState.value = _joinState.value.copy(query = cleaned, lastError = null)
    }

    fun searchPublic(): Job = viewModelScope.launch {
        val s = _joinState.value
        // Does nothing unless the public-search tab is active and the query has non-blank text.
        if (s.tab != JoinTab.SearchPublic || s.query.isBlank()) return@launch
        _joinState.value = s.copy(phase = JoinPhase.Searching, lastError = null)
        try {
            val results = repo.searchPublicGroups(s.query)
            // Copies from the current value instead of `s`, so query edits made while the request
            // was running are kept.
            _joinState.value = _joinState.value.copy(phase = JoinPhase.Idle, searchResults = results)
        } catch (e: Exception) {
            _joinState.value = _joinState.value.copy(phase = JoinPhase.Idle, lastError = "搜索失败，请重试")
        }
    }

    fun joinByCode(code: String, onSuccess: (String) -> Unit): Job = viewModelScope.launch {
        _joinState.value = _joinState.value.copy(phase = JoinPhase.InProgress, lastError = null)
        try {
            val joinResult = repo.joinByCodeResult(code)
            // A pending result returns before `lastJoinedGroupId` is set and before `onSuccess`
            // runs.
            if (joinResult.pending) {
                // Pending review: never navigate into the channel; surface an
                // approval-waiting notice instead.
                _joinState.value = _joinState.value.copy(phase = JoinPhase.Idle, lastError = null)
                _approvalNotice.value = JoinApprovalNotice()
                startPendingApprovalRefresh()
                return@launch
            }
            val gid = joinResult.groupId
            _joinState.value = _joinState.value.copy(phase = JoinPhase.Idle, lastJoinedGroupId = gid)
            // `refresh()` is launched, not awaited, so `onSuccess` can run before the reloaded
            // list arrives.
            refresh()
            onSuccess(gid)
        } catch (e: Exception) {
            // Unlike `joinPublic`, errors here go through `channelCodeErrorMessage`, so "invalid"
            // or "expired" code messages can appear.
            _joinState.value = _joinState.value.copy(phase = JoinPhase.Idle, lastError = channelCodeErrorMessage(e, "加入失败"))
        }
    }

    fun joinPublic(group: GroupDto, onSuccess: (String) -> Unit): Job = viewModelScope.launch {
        _joinState.value = _joinState.value.copy(phase = JoinPhase.InProgress, lastError = null)
        try {
            val joinResult = repo.joinPublicResult(group.id)
            if (joinResult.pending) {
                // Pending review: no navigation, just notice.
                _joinState.value = _joinState.value.copy(phase = JoinPhase.Idle, lastError = null)
                _approvalNotice.value = JoinApprovalNotice()
                startPendingApprovalRefresh()
                return@launch
            }
            val gid = joinResult.groupId
            _joinState.value = _joinState.value.copy(phase = JoinPhase.Idle, lastJoinedGroupId = gid)
            refresh()
            onSuccess(gid)
        } catch (e: Exception) {
            _joinState.value = _joinState.value.copy(phase = JoinPhase.Idle, lastError = "加入失败，请重试")
        }
    }

    fun joinByQr(contents: String, onSuccess: (String) -> Unit) {
        // Example: "p/invite/12-34-56" gives "12-34-56". Contents without "/invite/" are used
        // whole.
        val code = if (contents.contains("/invite/")) {
            contents.substringAfterLast("/invite/")
        } else {
            contents
        }
        // The query field shows the digits-only form only on the ByCode tab. joinByCode always
        // receives the digits-only form.
        updateQuery(code)
        // Example: "12-34-56" is reduced to "123456" before joining, whichever tab is active.
        joinByCode(code.filter { it.isDigit() }.take(6), onSuccess)
    }

    fun resetJoin() {
        // Restores every field of the join state, including search results and the last joined id,
        // to the JoinUiState defaults.
        _joinState.value = JoinUiState()
    }

    // ── Two-step scan auto-join ─────────────────────────────────────────
    //
    // onQrScanned(parsed) → getGroupByInvite(code) → Ready(parsed, preview).
    // confirmScanJoin()   → joinByCodeResult(code) → Idle, then refresh()
    //                       (or an approval notice when the join is pending).
    // dismissScanConfirm() → Idle.
    //
    // Failures in either step → Error with a channel-code message.

    /**
     * QR code scanned: fetch group preview before joining.
     */
    fun onQrScanned(parsed: QrParseResult) = viewModelScope.launch {
        // Loading carries the parsed scan, so the dialog can show it while the preview loads.
        _scanConfirmState.value = ScanConfirmState.Loading(parsed)
        // Both QrParseResult branches yield the same code field. The name in CodeWithName is not
        // used for the lookup.
        val code = when (parsed) {
            is QrParseResult.CodeOnly -> parsed.code
            is QrParseResult.CodeWithName -> parsed.code
        }
        try {
            val dto = repo.getGroupByInvite(code)
            _scanConfirmState.value = ScanConfirmState.Ready(
                parsed,
                GroupPreviewVm(
                    id = dto.id,
                    name = dto.name,
                    isPublic = dto.isPublic,
                    memberCount = dto.memberCount,
                    inviteCode = dto.inviteCode,
                )
            )
        } catch (e: Exception) {
            _scanConfirmState.value = ScanConfirmState.Error(channelCodeErrorMessage(e, "频道码无效"))
        }
    }

    /**
     * User confirmed: actually join via code.
     * On success → Idle and the group list is refreshed.
     * On failure → Error.
     */
    fun confirmScanJoin() = viewModelScope.launch {
        val current = _scanConfirmState.value
        // Only a Ready preview can be confirmed. A second tap while Joining, or after an error, is
        // ignored.
        if (current !is ScanConfirmState.Ready) return@launch
        _scanConfirmState.value = ScanConfirmState.Joining(current.parsed, current.preview)
        val code = when (val p = current.parsed) {
            is QrParseResult.CodeOnly -> p.code
            is QrParseResult.CodeWithName -> p.code
        }
        try {
            val joinResult = repo.joinByCodeResult(code)
            // The dialog closes before branching, so both the pending and the joined outcome leave
            // it Idle.
            _scanConfirmState.value = ScanConfirmState.Idle
            if (joinResult.pending) {
                // Pending review: no navigation; show notice + periodic refresh.
                _approvalNotice.value = JoinApprovalNotice()
                startPendingApprovalRefresh()
            } else {
                // Unlike `joinByCode`, a scan join navigates nowhere. It only reloads the list.
                refresh()
            }
        } catch (e: Exception) {
            // Show the join error.
            _scanConfirmState.value = ScanConfirmState.Error(channelCodeErrorMessage(e, "加入失败"))
        }
    }

    fun dismissScanConfirm() {
        _scanConfirmState.value = ScanConfirmState.Idle
    }

    fun previewInviteLink(invite: PendingInvite) = viewModelScope.launch {
        // Repeated calls for an equal invite that is already loading, shown or joining are
        // ignored. Idle, Error, or a different invite triggers a new fetch.
        if (_inviteLinkConfirmState.value.let { it is InviteLinkConfirmState.Loading && it.invite == invite }) return@launch
        if (_inviteLinkConfirmState.value.let { it is InviteLinkConfirmState.Ready && it.invite == invite }) return@launch
        if (_inviteLinkConfirmState.value.let { it is InviteLinkConfirmState.Joining && it.invite == invite }) return@launch
        _inviteLinkConfirmState.value = InviteLinkConfirmState.Loading(invite)
        try {
            val preview = repo.previewInviteLink(invite)
            _inviteLinkConfirmState.value = InviteLinkConfirmState.Ready(
                invite = invite,
                preview = InviteLinkPreviewVm(
                    name = preview.name,
                    isPublic = preview.isPublic,
                    memberCount = preview.memberCount,
                    inviterName = preview.inviterName,
                    note = preview.note,
                )
            )
        } catch (e: Exception) {
            // The unavailable flag lets the UI tell a dead invite apart from a retryable load
            // failure.
            val unavailable = isInviteUnavailable(e)
            _inviteLinkConfirmState.value = InviteLinkConfirmState.Error(
                invite = invite,
                message = if (unavailable) "邀请已失效或频道不可用" else "邀请信息加载失败，请稍后重试",
                invitationUnavailable = unavailable,
            )
        }
    }

    fun confirmInviteLink(
        onJoined: (groupId: String) -> Unit,
        onPending: () -> Unit,
    ) = viewModelScope.launch {
        // Proceeds only from Ready. Any other state ends the call without a request.
        val current = _inviteLinkConfirmState.value as? InviteLinkConfirmState.Ready ?: return@launch
        _inviteLinkConfirmState.value = InviteLinkConfirmState.Joining(current.invite, current.preview)
        try {
            val result = repo.acceptInviteLink(current.invite)
            _inviteLinkConfirmState.value = InviteLinkConfirmState.Idle
            // The list is reloaded for both outcomes, before either callback runs.
            refresh()
            if (result.pending) {
                _approvalNotice.value = JoinApprovalNotice()
                startPendingApprovalRefresh()
                onPending()
            } else {
                onJoined(result.groupId)
            }
        } catch (e: Exception) {
            val unavailable = isInviteUnavailable(e)
            _inviteLinkConfirmState.value = InviteLinkConfirmState.Error(
                invite = current.invite,
                message = if (unavailable) "邀请已失效或频道不可用" else "加入失败，请检查网络后重试",
                invitationUnavailable = unavailable,
            )
        }
    }

    fun dismissInviteLink() {
        _inviteLinkConfirmState.value = InviteLinkConfirmState.Idle
    }

    // 退出频道，成功后清除上次房间记录并刷新列表；失败时向 [_leaveError] 写错误文字。
    fun leaveGroup(groupId: String): Job = viewModelScope.launch {
        try {
            repo.leave(groupId)
            // The stored last room id is overwritten only after the server accepts the leave.
            TokenCache.setLastRoomId(getApplication(), "")
            refresh()
        } catch (e: HttpException) {
            // 解析错误响应里的 message 字段
            val msg = run {
                // The error body is read once here. A null response or body falls through to the
                // fallback text.
                val body = e.response()?.errorBody()?.string()
                // The fallback is used when the body is missing, blank or not JSON, or when its
                // `message` field is blank.
                parseEnvelopeMessage(body) ?: "退出频道失败，请重试"
            }
            Log.w("GroupListViewModel",
                "leaveGroup($groupId) failed: HTTP ${e.code()} → $msg")
            _leaveError.value = msg
        } catch (e: Exception) {
            Log.w("GroupListViewModel",
                "leaveGroup($groupId) failed: ${e.message}")
            _leaveError.value = "退出频道失败，请重试"
        }
    }

    // Update transmit protection duration for one group. Server returns updated
    // GroupDto; we patch the in-memory list so the UI reflects the change
    // immediately without a full refresh round-trip.
    fun updateTransmitProtection(groupId: String, seconds: Int?): Job = viewModelScope.launch {
        try {
            val updated = repo.updateTransmitProtection(groupId, seconds)
            val current = (_state.value as? GroupListUiState.Success)?.groups ?: emptyList()
            // With no loaded list, a full refresh fetches it. If `groupId` is not in the list, the
            // patched list equals the old one.
            if (current.isNotEmpty()) {
                val patched = current.map { if (it.id == groupId) updated else it }
                _state.value = GroupListUiState.Success(patched)
            } else {
                refresh()
            }
        } catch (e: Exception) {
            _leaveError.value = "发射保护设置失败，请重试"
        }
    }

    // Update emergency-alarm policy for one group. Same in-memory patch pattern as updateTransmitProtection.
    fun updateEmergencyPolicy(groupId: String, enabled: Boolean, maxSeconds: Int): Job = viewModelScope.launch {
        try {
            // Same flow as `updateTransmitProtection`, with its own failure text in `leaveError`.
            val updated = repo.updateEmergencyPolicy(groupId, enabled, maxSeconds)
            val current = (_state.value as? GroupListUiState.Success)?.groups ?: emptyList()
            if (current.isNotEmpty()) {
                val patched = current.map { if (it.id == groupId) updated else it }
                _state.value = GroupListUiState.Success(patched)
            } else {
                refresh()
            }
        } catch (e: Exception) {
            _leaveError.value = "紧急报警设置失败，请重试"
        }
    }

    // 从 Retrofit errorBody JSON 里抽出 { "message": "…" } 字段
    private fun parseEnvelopeMessage(body: String?): String? {
        if (body.isNullOrBlank()) return null
        return try {
            // `optString` yields an empty string for a missing key, which `takeIf` turns into
            // null.
            JSONObject(body).optString("message").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    private fun channelCodeErrorMessage(e: Exception, fallback: String): String {
        // The result is matched on the exception message text, not on an HTTP status object.
        val msg = e.message?.trim().orEmpty()
        return when {
            // Checks run in order, so a message containing both "404" and "过期" is reported as an
            // invalid code. Example: "HTTP 404 " maps to "频道码无效".
            msg.contains("404") -> "频道码无效"
            msg.contains("过期") -> "频道码已过期"
            else -> fallback
        }
    }

    private fun isInviteUnavailable(e: Exception): Boolean {
        // A repository exception carrying this exact text counts as unavailable without inspecting
        // any HTTP body.
        if (e.message?.contains("邀请已失效或频道不可用") == true) return true
        val httpError = e as? HttpException ?: return false
        // A failure while reading the body, or a missing body, counts as not unavailable.
        val body = runCatching { httpError.response()?.errorBody()?.string() }.getOrNull() ?: return false
        // Only an error body whose JSON `code` field equals 1207 is treated as unavailable.
        // Non-JSON bodies give false.
        return runCatching { JSONObject(body).optInt("code") == 1207 }.getOrDefault(false)
    }

    suspend fun isMember(groupId: String): Boolean {
        return try {
            val userId = tokenStore.userIdFlow.first()
            // A null or empty user id returns false without a repository call, and any exception
            // also yields false.
            if (userId.isNullOrEmpty()) false else repo.isMember(groupId, userId)
        } catch (_: Exception) {
            false
        }
    }
}
