/*
 * Downloads an update APK over HTTPS into a partial file. When bytes are already on disk it
 * resumes with a Range request, and it hashes the whole file with SHA-256 and checks its size
 * before the verifier sees it and the store promotes it. Only one download runs at a time: begin,
 * attachCall, cancel and finish share the active version, call and cancel flag under
 * operationLock, and a download queued behind a cancelled one awaits that one's completion.
 * Progress and state flows publish Idle, Downloading, Error or ReadyToInstall, and most writes
 * after begin first check that their version is still active and not cancelled. restoreVerifiedApk
 * rebuilds state from the store's discovery, re-verifying a finished APK or resuming a pending
 * part.
 */
package com.quatatro.ptt.data.update

import com.quatatro.ptt.data.dto.AppUpdateDto
import com.quatatro.ptt.di.AppUpdateDownloadClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Coordinates the HTTPS download of an app update with resume handling,
 * SHA-256 checking and APK verification, then promotes the verified `.part` file.
 */
@Singleton
class AppUpdateDownloader @Inject internal constructor(
    @AppUpdateDownloadClient private val client: OkHttpClient,
    private val store: AppUpdateArtifactStore,
    private val verifier: AppUpdateApkVerifier,
) {
    /**
     * Guards every active-operation field below together with the progress and state writes that
     * depend on them, so a check and its publish happen atomically.
     */
    private val operationLock = Any()
    private val _state = MutableStateFlow<AppUpdateDownloadState>(AppUpdateDownloadState.Idle)
    val state: StateFlow<AppUpdateDownloadState> = _state.asStateFlow()

    /**
     * Fraction from 0 to 1; while a transfer runs emitTransferring never lets it move backwards,
     * and errors, pauses and begin reset it to 0.
     */
    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    /**
     * Completed by finish so that a download waiting in begin behind a cancelled one can proceed;
     * null whenever no download holds the slot.
     */
    private var activeCompletion: CompletableDeferred<Unit>? = null
    /**
     * Non-null exactly from a successful begin until finish; every "is this still the same
     * download" check compares against it.
     */
    private var activeVersionCode: Int? = null
    private var activeUpdate: AppUpdateDto? = null
    /**
     * Set by attachCall so that cancel can abort the HTTP request in flight.
     */
    private var currentCall: Call? = null
    /**
     * Once true, the publish helpers stop writing state for this download, so whatever cancel
     * published stays visible.
     */
    private var cancelRequested = false
    private var cancellationFailure: AppUpdateFailure? = null

    /**
     * Runs one download end to end and reports every failure as an Error state rather than
     * throwing; only coroutine cancellation is rethrown. Invalid metadata is recorded and reported
     * without ever taking the active slot.
     */
    suspend fun download(update: AppUpdateDto, currentVersionCode: Int) {
        if (!isValidMetadata(update)) {
            persistFailureMetadata(update)
            publishError(update, AppUpdateFailure.INVALID_METADATA)
            return
        }
        // begin returns false when a live download already holds the slot or this version is
        // already ReadyToInstall, so the call ends silently without touching state.
        if (!begin(update)) return
        try {
            val pending = try {
                // The store supplies the part file and the number of bytes it already holds; an
                // IOException here is a local storage problem, so it is not reported as a network
                // failure.
                store.preparePendingDownload(update, System.currentTimeMillis())
            } catch (exception: IOException) {
                throw StorageWriteException(exception)
            }
            val part = pending.part
            // A part that already holds the full size is only re-hashed, with no network request.
            val streamed = if (pending.resumeBytes == update.sizeBytes) {
                hashExistingPart(part, update)
            } else {
                // Starts the bar at the resumed fraction; e.g. 3,000,000 of 10,000,000 bytes shows
                // 0.3.
                emitTransferring(update, pending.resumeBytes.toFloat() / update.sizeBytes.toFloat())
                val request = Request.Builder()
                    .url(update.apkUrl)
                    .get()
                    .apply {
                        // "bytes=N-" asks the server for everything from offset N to the end.
                        if (pending.resumeBytes > 0L) header("Range", "bytes=${pending.resumeBytes}-")
                    }
                    .build()
                val call = client.newCall(request)
                // If cancel ran between begin and here, attachCall cancels this new call and the
                // download returns; finally still releases the slot.
                if (!attachCall(call, update.latestVersionCode)) return
                call.awaitResponse().use { response ->
                    if (!response.isSuccessful) throw DownloadFailureException(AppUpdateFailure.HTTP_FAILURE)
                    // isSuccessful accepts any 2xx code, but only a full (200) or partial (206)
                    // body can be written to the part.
                    if (response.code != HTTP_OK && response.code != HTTP_PARTIAL_CONTENT) {
                        throw DownloadFailureException(AppUpdateFailure.HTTP_FAILURE)
                    }
                    // The final URL after any redirects must still be HTTPS; otherwise the
                    // artifacts are deleted, as with bad metadata.
                    if (!response.request.url.isHttps) {
                        throw DownloadFailureException(AppUpdateFailure.INVALID_METADATA, deleteVersion = true)
                    }
                    val body = response.body ?: throw DownloadFailureException(AppUpdateFailure.HTTP_FAILURE)
                    // A 200 reply to a range request carries the whole file, so the part is then
                    // rewritten from offset 0 instead of appended to.
                    val append = pending.resumeBytes > 0L && response.code == HTTP_PARTIAL_CONTENT
                    // When appending, Content-Range must start exactly at resumeBytes and name the
                    // expected total; e.g. resumeBytes 4096 and size 10000 accept "bytes
                    // 4096-9999/10000".
                    if (append &&
                        !hasMatchingContentRange(
                            header = response.header("Content-Range"),
                            expectedStart = pending.resumeBytes,
                            expectedTotal = update.sizeBytes,
                        )
                    ) {
                        throw DownloadFailureException(AppUpdateFailure.SIZE_MISMATCH, deleteVersion = true)
                    }
                    // A partial response is only acceptable when resuming an existing part.
                    if (pending.resumeBytes == 0L && response.code == HTTP_PARTIAL_CONTENT) {
                        throw DownloadFailureException(AppUpdateFailure.SIZE_MISMATCH, deleteVersion = true)
                    }
                    streamBody(body.byteStream(), part, update, append, if (append) pending.resumeBytes else 0L)
                }
            }
            // Both the network path and the re-hash path end here. streamBody rejects overruns as
            // they happen, and this check catches bodies that end short.
            if (streamed.sizeBytes != update.sizeBytes) {
                throw DownloadFailureException(AppUpdateFailure.SIZE_MISMATCH, deleteVersion = true)
            }
            // Compared case-insensitively because the metadata pattern allows upper-case hex while
            // the computed digest is lower-case.
            if (!streamed.sha256.equals(update.sha256, ignoreCase = true)) {
                throw DownloadFailureException(AppUpdateFailure.SHA256_MISMATCH, deleteVersion = true)
            }
            // A cancel that arrives during hashing stops the download before verification, leaving
            // the state that cancel published.
            if (isCancellationRequested(update.latestVersionCode)) return
            if (!emitVerifying(update)) return
            // Only a part that already matches the expected size and hash reaches the verifier,
            // which judges the APK itself against the installed version code.
            when (val verification = verifier.verify(part, update, currentVersionCode)) {
                is ApkVerificationResult.Invalid -> {
                    store.deleteArtifactsKeepSidecar(update.latestVersionCode)
                    publishErrorUnlessCancelled(update, verification.failure)
                }
                is ApkVerificationResult.Valid -> promoteVerified(update, verification.apk)
            }
        } catch (exception: DownloadFailureException) {
            // Only failures flagged with deleteVersion remove the part; HTTP errors keep it so a
            // later attempt can resume.
            cleanupFailure(update.latestVersionCode, exception.deleteVersion)
            publishErrorUnlessCancelled(update, exception.failure)
        } catch (exception: StorageWriteException) {
            store.deleteArtifactsKeepSidecar(update.latestVersionCode)
            publishErrorUnlessCancelled(update, AppUpdateFailure.STORAGE_FAILURE)
        } catch (exception: CancellationException) {
            // Aborts the HTTP request, publishes unless cancel already set the state, and rethrows
            // so the caller's coroutine finishes cancelling.
            currentCall?.cancel()
            publishErrorUnlessCancelled(update, AppUpdateFailure.NETWORK_FAILURE)
            throw exception
        } catch (_: IOException) {
            publishErrorUnlessCancelled(update, AppUpdateFailure.NETWORK_FAILURE)
        } catch (_: RuntimeException) {
            publishErrorUnlessCancelled(update, AppUpdateFailure.STORAGE_FAILURE)
        } finally {
            // Runs on every exit, including the early returns and the rethrow, so the slot is
            // always released and any waiting download wakes.
            finish(update.latestVersionCode)
        }
    }

    /**
     * Rebuilds state from disk. Empty and Corrupt discoveries map straight to outcomes, a pending
     * part resumes only when discovery allows auto-resume, and a finished candidate APK is
     * re-verified before it is offered again.
     */
    suspend fun restoreVerifiedApk(currentVersionCode: Int): RestoreOutcome =
        when (val discovery = withContext(Dispatchers.IO) { store.discover(currentVersionCode) }) {
            RestoreDiscovery.Empty -> RestoreOutcome.Empty
            RestoreDiscovery.Corrupt -> RestoreOutcome.NeedsRecoveryCheck
            is RestoreDiscovery.Pending -> if (discovery.autoResume) {
                restorePending(discovery, currentVersionCode)
            } else {
                RestoreOutcome.Empty
            }
            is RestoreDiscovery.Candidate -> restoreCandidate(discovery, currentVersionCode)
        }

    /**
     * Works in two phases. A pause (reason null) of an optional update first marks the pending
     * part as paused in the store, outside the lock because that is storage I/O; if marking fails,
     * nothing is cancelled. Then, under the lock, it re-checks that the same version is still
     * active, and undoes the pause mark if that download finished in between.
     */
    fun cancel(reason: AppUpdateFailure? = null) {
        val target = synchronized(operationLock) { activeVersionCode to activeUpdate }
        val (versionCode, update) = target
        val targetVersion = versionCode ?: return
        if (reason == null && update != null && !update.required) {
            if (runCatching { store.markPendingPaused(targetVersion) }.isFailure) return
        }
        val call = synchronized(operationLock) {
            if (activeVersionCode != targetVersion) {
                if (reason == null && update?.required == false) {
                    runCatching { store.clearPendingPaused(targetVersion) }
                }
                return
            }
            // A pause publishes Idle and a reason publishes Error; the cancel flag then keeps the
            // download's own handlers from overwriting either.
            cancelRequested = true
            cancellationFailure = reason
            _progress.value = 0f
            _state.value = reason?.let {
                AppUpdateDownloadState.Error(activeUpdate, it)
            } ?: AppUpdateDownloadState.Idle
            currentCall
        }
        // Cancelled outside the lock. The pending response or stream read then fails and lands in
        // download's handlers, which see the cancel flag.
        call?.cancel()
    }

    /**
     * Does nothing while a download holds the slot. Otherwise it deletes all stored files for the
     * version named by the current state, if there is one, and returns to Idle.
     */
    fun reset() {
        synchronized(operationLock) {
            if (activeVersionCode != null) return
            _state.value.updateOrNull()?.latestVersionCode?.let { versionCode ->
                deleteVersionSafely(store, versionCode)
            }
            _progress.value = 0f
            _state.value = AppUpdateDownloadState.Idle
        }
    }

    /**
     * A pending record with an empty part is reported as a network failure without downloading.
     * Otherwise it runs a normal download and maps the final state to an outcome; e.g. a download
     * that ends Idle because it was paused yields Failed with NETWORK_FAILURE.
     */
    private suspend fun restorePending(
        pending: RestoreDiscovery.Pending,
        currentVersionCode: Int,
    ): RestoreOutcome {
        val update = pending.update
        if (pending.partBytes <= 0L) {
            _progress.value = 0f
            _state.value = AppUpdateDownloadState.Error(update, AppUpdateFailure.NETWORK_FAILURE)
            return RestoreOutcome.Failed(update, AppUpdateFailure.NETWORK_FAILURE)
        }
        download(update, currentVersionCode)
        val finalState = _state.value
        return when (finalState) {
            is AppUpdateDownloadState.ReadyToInstall -> RestoreOutcome.Restored(finalState.update)
            is AppUpdateDownloadState.Error -> RestoreOutcome.Failed(
                finalState.update ?: update,
                finalState.failure,
            )
            else -> RestoreOutcome.Failed(update, AppUpdateFailure.NETWORK_FAILURE)
        }
    }

    /**
     * Shows VERIFYING at full progress while the stored APK is checked again. This path never
     * takes the active slot, so cancel and the cancel checks do not apply to it.
     */
    private suspend fun restoreCandidate(
        candidate: RestoreDiscovery.Candidate,
        currentVersionCode: Int,
    ): RestoreOutcome {
        val update = candidate.sidecar.update
        _progress.value = 1f
        _state.value = AppUpdateDownloadState.Downloading(
            update,
            AppUpdateDownloadPhase.VERIFYING,
            1f,
        )
        return try {
            when (val verification = verifier.verify(candidate.apk, update, currentVersionCode)) {
                is ApkVerificationResult.Invalid -> restoreFailure(update, verification.failure)
                is ApkVerificationResult.Valid -> {
                    // The verifier's result is pointed at the candidate file, which is what will
                    // be installed.
                    val verified = verification.apk.copy(file = candidate.apk)
                    _state.value = AppUpdateDownloadState.ReadyToInstall(update, verified)
                    RestoreOutcome.Restored(update)
                }
            }
        } catch (exception: CancellationException) {
            // Rethrown so that coroutine cancellation does not turn into an Error state.
            throw exception
        } catch (_: IOException) {
            restoreFailure(update, AppUpdateFailure.STORAGE_FAILURE)
        } catch (_: RuntimeException) {
            restoreFailure(update, AppUpdateFailure.STORAGE_FAILURE)
        }
    }

    /**
     * Discards the artifacts but keeps the sidecar, and publishes Error directly, with no cancel
     * check, since restore runs outside the active slot.
     */
    private fun restoreFailure(
        update: AppUpdateDto,
        failure: AppUpdateFailure,
    ): RestoreOutcome.Failed {
        store.deleteArtifactsKeepSidecar(update.latestVersionCode)
        _progress.value = 0f
        _state.value = AppUpdateDownloadState.Error(update, failure)
        return RestoreOutcome.Failed(update, failure)
    }

    /**
     * Loops because, after awaiting a cancelled download's completion, another caller may have
     * claimed the slot first. Returns true after taking the slot with a fresh completion and
     * cleared flags. Returns false when this version is already ready to install, or when a live,
     * not cancelled, download holds the slot.
     */
    private suspend fun begin(update: AppUpdateDto): Boolean {
        while (true) {
            val waitForPrevious = synchronized(operationLock) {
                if (activeVersionCode == null) {
                    val current = _state.value
                    if (current is AppUpdateDownloadState.ReadyToInstall &&
                        current.update.latestVersionCode == update.latestVersionCode
                    ) {
                        return false
                    }
                    _progress.value = 0f
                    activeVersionCode = update.latestVersionCode
                    activeUpdate = update
                    currentCall = null
                    cancelRequested = false
                    cancellationFailure = null
                    activeCompletion = CompletableDeferred()
                    return true
                }
                if (!cancelRequested) return false
                // The wait happens outside the lock; finish completes this deferred.
                checkNotNull(activeCompletion)
            }
            waitForPrevious.await()
        }
    }

    /**
     * Registers the call only if its download still owns the slot and has not been cancelled;
     * otherwise it aborts the call at once so no request outlives a cancel.
     */
    private fun attachCall(call: Call, versionCode: Int): Boolean = synchronized(operationLock) {
        if (activeVersionCode != versionCode || cancelRequested) {
            call.cancel()
            false
        } else {
            currentCall = call
            true
        }
    }

    /**
     * Only the download that owns the slot may clear it. The completion is signalled after the
     * lock is released.
     */
    private fun finish(versionCode: Int) {
        val completion = synchronized(operationLock) {
            if (activeVersionCode != versionCode) return
            activeVersionCode = null
            activeUpdate = null
            currentCall = null
            cancelRequested = false
            cancellationFailure = null
            activeCompletion.also { activeCompletion = null }
        }
        completion?.complete(Unit)
    }

    private fun isCancellationRequested(versionCode: Int): Boolean = synchronized(operationLock) {
        activeVersionCode == versionCode && cancelRequested
    }

    /**
     * Skips the publish when this download was cancelled, so the Idle or Error that cancel set
     * survives. It still publishes once another version or no version is active.
     */
    private fun publishErrorUnlessCancelled(update: AppUpdateDto, failure: AppUpdateFailure) {
        synchronized(operationLock) {
            if (activeVersionCode != update.latestVersionCode || !cancelRequested) {
                publishError(update, failure)
            }
        }
    }

    /**
     * Unconditional; download uses it directly only for invalid metadata, before any slot is
     * taken.
     */
    private fun publishError(update: AppUpdateDto, failure: AppUpdateFailure) {
        _progress.value = 0f
        _state.value = AppUpdateDownloadState.Error(update, failure)
    }

    private fun emitTransferring(update: AppUpdateDto, progress: Float) {
        synchronized(operationLock) {
            if (activeVersionCode != update.latestVersionCode || cancelRequested) return
            // Clamps to the range from the current value to 1; e.g. current 0.4 and reported 0.35
            // stays 0.4, and a reported 1.2 becomes 1.
            val monotonicProgress = progress.coerceIn(_progress.value, 1f)
            _progress.value = monotonicProgress
            _state.value = AppUpdateDownloadState.Downloading(
                update = update,
                phase = AppUpdateDownloadPhase.TRANSFERRING,
                progress = monotonicProgress,
            )
        }
    }

    /**
     * Returns false when the download was cancelled or replaced, which makes download stop before
     * verification.
     */
    private fun emitVerifying(update: AppUpdateDto): Boolean = synchronized(operationLock) {
        if (activeVersionCode != update.latestVersionCode || cancelRequested) return false
        _progress.value = 1f
        _state.value = AppUpdateDownloadState.Downloading(
            update = update,
            phase = AppUpdateDownloadPhase.VERIFYING,
            progress = 1f,
        )
        true
    }

    /**
     * When appending, the digest is first fed the bytes already in the part so that the final hash
     * covers the whole file. Counting starts at existingBytes, and each chunk is written, hashed,
     * counted and checked against sizeBytes before progress is emitted. ensureActive lets
     * coroutine cancellation stop the loop between chunks.
     */
    private suspend fun streamBody(
        input: InputStream,
        part: File,
        update: AppUpdateDto,
        append: Boolean,
        existingBytes: Long,
    ): StreamedArtifact = withContext(Dispatchers.IO) {
        val digest = MessageDigest.getInstance("SHA-256")
        // A resumed download is hashed over the bytes already on disk as well.
        if (append) {
            part.inputStream().buffered().use { existing ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = existing.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
        }
        var written = existingBytes
        // Opens in append or truncate mode. Open and write errors become storage failures, while
        // read errors from the response stream stay plain network IOExceptions.
        val output = try {
            FileOutputStream(part, append).buffered()
        } catch (exception: IOException) {
            throw StorageWriteException(exception)
        }
        output.use {
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                try {
                    output.write(buffer, 0, read)
                } catch (exception: IOException) {
                    throw StorageWriteException(exception)
                }
                digest.update(buffer, 0, read)
                written += read
                // Fails as soon as the total passes the expected size; e.g. size 1000 with 1024
                // bytes received ends the transfer at that chunk.
                if (written > update.sizeBytes) {
                    throw DownloadFailureException(AppUpdateFailure.SIZE_MISMATCH, deleteVersion = true)
                }
                emitTransferring(update, written.toFloat() / update.sizeBytes.toFloat())
                ensureActive()
            }
        }
        StreamedArtifact(sizeBytes = written, sha256 = digest.digest().toLowercaseHex())
    }

    /**
     * Re-checks the file length, then hashes it from the start. The running count also catches a
     * file that grows while it is being read.
     */
    private suspend fun hashExistingPart(
        part: File,
        update: AppUpdateDto,
    ): StreamedArtifact = withContext(Dispatchers.IO) {
        if (part.length() != update.sizeBytes) {
            throw DownloadFailureException(AppUpdateFailure.SIZE_MISMATCH, deleteVersion = true)
        }
        val digest = MessageDigest.getInstance("SHA-256")
        var written = 0L
        part.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
                written += read
                if (written > update.sizeBytes) {
                    throw DownloadFailureException(AppUpdateFailure.SIZE_MISMATCH, deleteVersion = true)
                }
                ensureActive()
            }
        }
        StreamedArtifact(sizeBytes = written, sha256 = digest.digest().toLowercaseHex())
    }

    /**
     * Promotes the part to its final file and writes the sidecar before publishing. If a cancel
     * arrived meanwhile, the promoted artifacts are deleted and nothing is published. An
     * IOException from either store step is a storage failure.
     */
    private fun promoteVerified(update: AppUpdateDto, verifiedPart: VerifiedApk) {
        try {
            val verifiedApk = store.promotePartFile(update.latestVersionCode)
            store.writeSidecar(
                versionCode = update.latestVersionCode,
                update = update,
                verifiedAtMs = System.currentTimeMillis(),
            )
            val published = synchronized(operationLock) {
                if (activeVersionCode != update.latestVersionCode || cancelRequested) {
                    false
                } else {
                    _progress.value = 1f
                    _state.value = AppUpdateDownloadState.ReadyToInstall(
                         update = update,
                         apk = verifiedPart.copy(file = verifiedApk),
                    )
                   true
                }
            }
            if (!published) store.deleteArtifactsKeepSidecar(update.latestVersionCode)
        } catch (_: IOException) {
            store.deleteArtifactsKeepSidecar(update.latestVersionCode)
            publishErrorUnlessCancelled(update, AppUpdateFailure.STORAGE_FAILURE)
        }
    }

    private fun cleanupFailure(versionCode: Int, deleteVersion: Boolean) {
        if (deleteVersion) store.deleteArtifactsKeepSidecar(versionCode)
    }

    /**
     * Accepts only the exact "bytes start-end/total" form, so a missing header or an unknown "*"
     * total fails. end only has to be at least start; it need not reach total - 1.
     */
    private fun hasMatchingContentRange(header: String?, expectedStart: Long, expectedTotal: Long): Boolean {
        if (header.isNullOrBlank()) return false
        val match = CONTENT_RANGE_PATTERN.matchEntire(header) ?: return false
        val start = match.groupValues[1].toLongOrNull() ?: return false
        val end = match.groupValues[2].toLongOrNull() ?: return false
        val total = match.groupValues[3].toLongOrNull() ?: return false
        return start == expectedStart && end >= start && total == expectedTotal
    }

    /**
     * When the version code is usable, clears that version's files and records the update as a
     * pending sidecar. Errors are swallowed because the caller reports INVALID_METADATA either
     * way.
     */
    private fun persistFailureMetadata(update: AppUpdateDto) {
        if (update.latestVersionCode <= 0) return
        runCatching {
            store.deleteVersion(update.latestVersionCode)
            store.writePendingSidecar(
                versionCode = update.latestVersionCode,
                update = update,
                recordedAtMs = System.currentTimeMillis(),
            )
        }
    }

    /**
     * Requires a parseable HTTPS URL, a positive version code and size, and a 64-digit hex hash;
     * any exception while checking counts as invalid.
     */
    private fun isValidMetadata(update: AppUpdateDto): Boolean = runCatching {
        val url = update.apkUrl.toHttpUrlOrNull()
        url != null &&
            url.isHttps &&
            update.latestVersionCode > 0 &&
            update.sizeBytes > 0L &&
            SHA256_PATTERN.matches(update.sha256)
    }.getOrDefault(false)

    /**
     * Turns OkHttp's enqueue callback into a suspending call. Coroutine cancellation cancels the
     * Call, and a response that arrives after the continuation is no longer active is closed so
     * its connection is released.
     */
    private suspend fun Call.awaitResponse(): Response =
        suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(
            object : Callback {
                override fun onFailure(call: Call, exception: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(exception)
                }
                override fun onResponse(call: Call, response: Response) {
                    if (continuation.isActive) continuation.resume(response)
                    else response.close()
                }
            },
        )
    }

    /**
     * Two lower-case hex digits per byte, high nibble first; e.g. 0x0A gives "0a", and -1 gives
     * "ff" because the masks drop the sign extension.
     */
    private fun ByteArray.toLowercaseHex(): String = buildString(size * 2) {
        for (value in this@toLowercaseHex) {
            append(((value.toInt() shr 4) and 0x0F).toString(16))
            append((value.toInt() and 0x0F).toString(16))
        }
    }

    /**
     * Skips non-positive version codes and ignores any error the store throws.
     */
    private fun deleteVersionSafely(store: AppUpdateArtifactStore, versionCode: Int) {
        if (versionCode > 0) runCatching { store.deleteVersion(versionCode) }
    }

    private data class StreamedArtifact(val sizeBytes: Long, val sha256: String)
    /**
     * Subclasses IOException, so download catches it ahead of the generic IOException handler;
     * deleteVersion decides whether the part is discarded.
     */
    private class DownloadFailureException(
        val failure: AppUpdateFailure,
        val deleteVersion: Boolean = false,
    ) : IOException()
    /**
     * Marks local file errors so that they report STORAGE_FAILURE and discard the artifacts,
     * rather than keeping them for a resume like network errors.
     */
    private class StorageWriteException(cause: IOException) : IOException(cause)

    private companion object {
        const val HTTP_OK = 200
        const val HTTP_PARTIAL_CONTENT = 206
        val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
        /**
         * Only a Content-Range with a numeric start, end and total matches; groups 1 to 3 hold
         * those numbers.
         */
        val CONTENT_RANGE_PATTERN = Regex("^bytes (\\d+)-(\\d+)/(\\d+)$")
    }
}
