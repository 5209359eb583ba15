/*
 * Routes service commands to the update downloader. A start command carries the update as JSON,
 * which is parsed and handed to startDownload. A cancel command cancels only a matching optional
 * transfer. Every other path calls stop with the same start id.
 */
package com.quatatro.ptt.service

import android.content.Intent
import com.quatatro.ptt.data.dto.AppUpdateDto
import com.quatatro.ptt.data.update.AppUpdateDownloadPhase
import com.quatatro.ptt.data.update.AppUpdateDownloadState
import com.quatatro.ptt.data.update.AppUpdateDownloader
import com.quatatro.ptt.data.update.AppUpdateFailure
import com.squareup.moshi.JsonAdapter

internal class AppUpdateDownloadCommandHandler(
    private val downloader: AppUpdateDownloader,
    private val adapter: JsonAdapter<AppUpdateDto>,
    private val startDownload: (AppUpdateDto, Int) -> Unit,
    private val stop: (Int) -> Unit,
) {
    fun handle(intent: Intent?, startId: Int) {
        when (intent?.action) {
            AppUpdateDownloadContract.ACTION_START_UPDATE -> {
                // runCatching turns malformed JSON into null, so a bad or missing extra stops the
                // service instead of throwing.
                val update = runCatching {
                    intent.getStringExtra(AppUpdateDownloadContract.EXTRA_UPDATE_JSON)
                        ?.let(adapter::fromJson)
                }.getOrNull()
                if (update == null) stop(startId) else startDownload(update, startId)
            }

            AppUpdateDownloadContract.ACTION_CANCEL_UPDATE -> {
                val requestedVersion = intent.getIntExtra(
                    AppUpdateDownloadContract.EXTRA_UPDATE_VERSION_CODE,
                    -1,
                )
                // Cancel acts only while a non-required update is in the TRANSFERRING phase and
                // its latestVersionCode equals the requested code. A stale tap or any other phase
                // leaves the download alone, and stop runs either way.
                val transferring = downloader.state.value as? AppUpdateDownloadState.Downloading
                if (
                    transferring?.update?.required == false &&
                    transferring.phase == AppUpdateDownloadPhase.TRANSFERRING &&
                    transferring.update.latestVersionCode == requestedVersion
                ) {
                    downloader.cancel()
                }
                stop(startId)
            }

            else -> stop(startId)
        }
    }

    /**
     * Cancels whatever is running with TIMED_OUT before stopping this start id.
     */
    fun timeout(startId: Int) {
        downloader.cancel(AppUpdateFailure.TIMED_OUT)
        stop(startId)
    }
}
