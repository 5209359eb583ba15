/*
 * Drives the app-update dialog by merging server update checks with the download pipeline's state.
 * All dialog state lives in one AppUpdateUiState flow, written by checks, download events, voice
 * gating, snooze and dismiss; a Required state blocks most transitions that would hide it. On
 * creation it follows the downloader's state to re-show ready or failed downloads, and asks the
 * downloader to restore an APK from a prior run, falling back to a server check. Optional updates
 * found by automatic checks wait in pendingAvailable until showWhenVoiceIdle publishes them.
 */
package com.quatatro.ptt.vm

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.AppUpdatePreference
import com.quatatro.ptt.data.AppUpdateRepository
import com.quatatro.ptt.data.dto.AppUpdateDto
import com.quatatro.ptt.data.update.AppUpdateDownloadPhase
import com.quatatro.ptt.data.update.AppUpdateDownloadState
import com.quatatro.ptt.data.update.AppUpdateDownloader
import com.quatatro.ptt.data.update.AppUpdateInstallAction
import com.quatatro.ptt.data.update.AppUpdateInstaller
import com.quatatro.ptt.data.update.RestoreOutcome
import com.quatatro.ptt.data.update.updateOrNull
import com.quatatro.ptt.service.AppUpdateDownloadController
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AppUpdateViewModel @Inject constructor(
    private val repo: AppUpdateRepository,
    private val preference: AppUpdatePreference,
    private val downloader: AppUpdateDownloader,
    private val downloadController: AppUpdateDownloadController,
    private val installer: AppUpdateInstaller,
) : ViewModel() {
    /**
     * Only this class writes the state, so the UI shows one dialog at a time and every action must
     * go through these methods.
     */
    private val _state = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)
    val state: StateFlow<AppUpdateUiState> = _state.asStateFlow()
    val downloadState = downloader.state
    val downloadProgress = downloader.progress
    /**
     * Holds an optional update found automatically or hidden during voice use until
     * showWhenVoiceIdle publishes it; a later write replaces it, so only the newest is kept.
     */
    private var pendingAvailable: AppUpdateDto? = null
    /**
     * Kept so retryDownload can re-check and report Latest without arguments; manual checks
     * overwrite both values, automatic checks only the code.
     */
    private var lastVersionCode: Int = 68
    private var lastVersionName: String = "v11.56"

    init {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime, so every download transition can reopen a prompt.
            downloadState.collect { update ->
                // If a cached artifact later proves to be required, the foreground Required dialog
                // has priority over a dismissed optional download prompt.
                val download = update.updateOrNull()
                if (download?.required == true) {
                    restorePrompt(download)
                    return@collect
                }
                // Optional downloads reopen a prompt only when no dialog is shown, so Checking,
                // Latest, Error or Available are not replaced.
                if (_state.value !is AppUpdateUiState.Idle) return@collect
                when (update) {
                    is AppUpdateDownloadState.ReadyToInstall -> {
                        restorePrompt(update.update)
                    }
                    is AppUpdateDownloadState.Error -> update.update?.let(::restorePrompt)
                    AppUpdateDownloadState.Idle,
                    is AppUpdateDownloadState.Downloading -> Unit
                }
            }
        }
        viewModelScope.launch {
            // Restored and Failed both reopen the prompt so the user can install or retry;
            // NeedsRecoveryCheck asks the server instead.
            when (val restore = downloader.restoreVerifiedApk(68)) {
                RestoreOutcome.Empty -> Unit
                RestoreOutcome.NeedsRecoveryCheck -> runRecoveryCheck()
                is RestoreOutcome.Restored -> restorePrompt(restore.update)
                is RestoreOutcome.Failed -> restorePrompt(restore.update)
            }
        }
    }

    // 语义等同手动检查。
    fun checkForUpdate(currentVersionCode: Int): Job = checkForUpdateManual(currentVersionCode)

    fun checkForUpdateManual(currentVersionCode: Int, currentVersionName: String = ""): Job {
        return viewModelScope.launch {
            // A shown Required dialog is never replaced by a manual check.
            if (_state.value is AppUpdateUiState.Required) return@launch
            lastVersionCode = currentVersionCode
            lastVersionName = currentVersionName
            _state.value = AppUpdateUiState.Checking
            try {
                val update = repo.checkAndroidUpdate(currentVersionCode)
                // Required is tested first, so a response with both required and hasUpdate true
                // yields Required.
                _state.value = when {
                    update.required -> AppUpdateUiState.Required(update)
                    update.hasUpdate -> AppUpdateUiState.Available(update, manual = true)
                    else -> AppUpdateUiState.Latest(currentVersionCode, currentVersionName)
                }
            } catch (_: Exception) {
                // Any exception becomes this one user-facing message; the cause is not logged.
                _state.value = AppUpdateUiState.Error("检查更新失败，请稍后重试")
            }
        }
    }

    fun checkForUpdateIfDue(currentVersionCode: Int, nowMs: Long = System.currentTimeMillis()): Job {
        return viewModelScope.launch {
            // The check time is recorded before the request, so a failed request still counts
            // toward the throttle interval.
            if (!preference.shouldAutoCheck(nowMs)) return@launch
            lastVersionCode = currentVersionCode
            preference.recordAutoCheck(nowMs)
            try {
                val update = repo.checkAndroidUpdate(currentVersionCode)
                // A required update is shown at once over any dialog, unlike optional ones.
                if (update.required) {
                    _state.value = AppUpdateUiState.Required(update)
                    return@launch
                }
                if (_state.value is AppUpdateUiState.Required || !update.hasUpdate) return@launch
                // Suppression is decided by the preference per latestVersionCode and time; snooze
                // writes to the same preference.
                if (!preference.shouldSuppressOptional(update.latestVersionCode, nowMs)) {
                    pendingAvailable = update
                    // Published right away; updatePromptSuppressedByVoice can move it back into
                    // pendingAvailable while voice is active.
                    showWhenVoiceIdle()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Automatic update check failed", e)
            }
        }
    }

    fun showWhenVoiceIdle() {
        // Clearing after publishing makes a second call a no-op until something is staged again.
        val update = pendingAvailable ?: return
        _state.value = AppUpdateUiState.Available(update, manual = false)
        pendingAvailable = null
    }

    fun updatePromptSuppressedByVoice() {
        // Only an optional prompt is parked; Required and other states stay visible during voice
        // use.
        val available = _state.value as? AppUpdateUiState.Available ?: return
        pendingAvailable = available.update
        _state.value = AppUpdateUiState.Idle
    }

    fun snooze(update: AppUpdateDto): Job {
        return viewModelScope.launch {
            // A delayed preference write must not clear a newer required/downloaded dialog.
            if (!currentOptionalPromptMatches(update)) return@launch
            preference.snoozeUpdate(update.latestVersionCode, System.currentTimeMillis())
            if (currentOptionalPromptMatches(update)) {
                _state.value = AppUpdateUiState.Idle
            }
        }
    }

    fun startDownload(update: AppUpdateDto) {
        downloadController.start(update)
    }

    fun cancelDownload() {
        val update = downloadState.value.updateOrNull()
        // Required downloads cannot be cancelled here, whether the requirement comes from the
        // dialog or from the download itself.
        if (update == null || _state.value is AppUpdateUiState.Required || update.required) return
        downloadController.cancel(update.latestVersionCode)
    }

    fun continueDownloadInBackground(update: AppUpdateDto) {
        if (!currentOptionalPromptMatches(update)) return
        // The dialog closes only for an optional download of the same version that is in the
        // TRANSFERRING phase; any other phase or version keeps it open.
        val downloading = downloadState.value as? AppUpdateDownloadState.Downloading ?: return
        if (
            downloading.update.required ||
            downloading.phase != AppUpdateDownloadPhase.TRANSFERRING ||
            downloading.update.latestVersionCode != update.latestVersionCode
        ) return
        _state.value = AppUpdateUiState.Idle
    }

    fun retryDownload(): Job {
        return viewModelScope.launch {
            // Saved so a failed re-check restores the earlier dialog; if that was Required, the
            // current state is left alone.
            val previous = _state.value
            try {
                // 重检时也会重新发现强制更新。
                val current = repo.checkAndroidUpdate(lastVersionCode)
                if (!current.hasUpdate) {
                    // Clear the terminal state before showing Latest; otherwise collectors can
                    // observe stale Error/ReadyToInstall and re-present a completed download.
                    downloader.reset()
                    _state.value = AppUpdateUiState.Latest(lastVersionCode, lastVersionName)
                    return@launch
                }
                // The dialog is set before the download starts, so a required result shows
                // Required while it transfers.
                _state.value = if (current.required) AppUpdateUiState.Required(current) else AppUpdateUiState.Available(current, manual = true)
                downloadController.start(current)
            } catch (e: Exception) {
                if (previous !is AppUpdateUiState.Required) _state.value = previous
            }
        }
    }

    fun resolveInstallAction(): AppUpdateInstallAction {
        val ready = downloadState.value as? AppUpdateDownloadState.ReadyToInstall
            ?: return AppUpdateInstallAction.Unavailable
        // Which install action applies is left to the installer for the verified APK.
        return installer.resolve(ready.apk)
    }

    fun dismiss() {
        val previous = _state.value
        _state.value = AppUpdateUiState.Idle
        // Only transient check results are followed by re-showing a finished or failed download;
        // dismissing Available or Required leaves the dialog closed.
        if (previous is AppUpdateUiState.Checking ||
            previous is AppUpdateUiState.Error ||
            previous is AppUpdateUiState.Latest
        ) {
            restoreTerminalDownloadPrompt()
        }
    }

    private fun restoreTerminalDownloadPrompt() {
        val update = when (val download = downloadState.value) {
            is AppUpdateDownloadState.ReadyToInstall -> download.update
            is AppUpdateDownloadState.Error -> download.update
            AppUpdateDownloadState.Idle,
            is AppUpdateDownloadState.Downloading -> null
        } ?: return
        restorePrompt(update)
    }

    // Matches only an optional prompt currently shown for the same version.
    private fun currentOptionalPromptMatches(update: AppUpdateDto): Boolean {
        // A required update never matches, so snooze and background continuation cannot close a
        // Required dialog.
        if (update.required) return false
        val currentUpdate = when (val current = _state.value) {
            is AppUpdateUiState.Available -> current.update
            is AppUpdateUiState.Result -> current.update
            else -> return false
        }
        return !currentUpdate.required && currentUpdate.latestVersionCode == update.latestVersionCode
    }

    private suspend fun runRecoveryCheck() {
        try {
            // Uses the same version code as the restore call above, not lastVersionCode.
            val current = repo.checkAndroidUpdate(68)
            if (current.hasUpdate) restorePrompt(current)
        } catch (e: Exception) {
            Log.w(TAG, "Update recovery check failed", e)
        }
    }

    private fun restorePrompt(update: AppUpdateDto) {
        // An optional update never replaces a Required dialog, while a required one always takes
        // over; restored prompts are marked manual.
        if (_state.value is AppUpdateUiState.Required && !update.required) return
        _state.value = if (update.required) AppUpdateUiState.Required(update)
        else AppUpdateUiState.Available(update, manual = true)
    }

    private companion object { const val TAG = "AppUpdateViewModel" }
}
