/*
 * Keeps downloaded app updates in one directory per version under a private root, each holding a
 * partial download, the finished APK, a JSON sidecar describing the update, and an optional pause
 * marker. A download calls preparePendingDownload to reset or resume its directory,
 * promotePartFile once the bytes are complete, then writeSidecar after verification. At startup,
 * discover rebuilds state from whatever files survived. The mix of sidecar, part file and APK
 * decides whether a directory is a pending download, an install candidate or corrupt. Every
 * per-version path goes through versionDirectory, which rejects non-positive codes and paths
 * outside the root.
 */
package com.quatatro.ptt.data.update

import android.content.Context
import android.util.AtomicFile
import com.quatatro.ptt.data.dto.AppUpdateDto
import com.squareup.moshi.Moshi
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.deleteRecursively
import kotlin.text.Charsets

@Singleton
class AppUpdateArtifactStore private constructor(
    private val root: File,
    moshi: Moshi,
) {
    /**
     * Production root is the "apk" folder inside the app's private files directory.
     */
    @Inject
    constructor(
        @ApplicationContext context: Context,
        moshi: Moshi,
    ) : this(File(context.filesDir, APK_ROOT_DIRECTORY), moshi)

    /** Uses a caller-supplied root directory; [testMarker] only distinguishes this overload. */
    constructor(
        root: File,
        moshi: Moshi,
        testMarker: Unit,
    ) : this(root, moshi)

    /**
     * One adapter serves both readSidecar and writeSidecarRecord, so sidecars are parsed with the
     * same mapping they were written with.
     */
    private val sidecarAdapter = moshi.adapter(VerifiedUpdateSidecar::class.java)

    fun partFile(versionCode: Int): File = File(versionDirectory(versionCode), PART_FILE_NAME)

    fun finalApkFile(versionCode: Int): File = File(versionDirectory(versionCode), APK_FILE_NAME)

    @Throws(IOException::class)
    internal fun preparePendingDownload(
        update: AppUpdateDto,
        recordedAtMs: Long,
    ): PendingDownloadArtifact {
        val version = update.latestVersionCode
        val directory = versionDirectory(version)
        // An existing directory is kept only when its sidecar has schema 1, names the expected APK
        // and describes the same version, URL, sha256 (ignoring case) and size, and no finished
        // APK exists yet; otherwise the whole directory is wiped so bytes of a different artifact
        // are never resumed.
        val currentSidecar = readSidecar(File(directory, SIDECAR_FILE_NAME))
        val currentMatches =
            currentSidecar != null &&
                currentSidecar.schemaVersion == AppUpdateArtifactStore.SIDECAR_SCHEMA_VERSION &&
                currentSidecar.apkFileName == APK_FILE_NAME &&
                currentSidecar.update.matchesArtifact(update) &&
                !File(directory, APK_FILE_NAME).exists()
        if (!currentMatches) {
            // deleteRecursively returns false when something could not be removed, and throwing
            // here avoids writing a fresh sidecar next to stale files.
            if (directory.exists() && !directory.deleteRecursively()) {
                throw IOException("Cannot replace stale update artifacts")
            }
        }
        // The sidecar is rewritten even on a match, refreshing its timestamp; versionDirectory
        // recreates the directory if it was just removed.
        writePendingSidecar(version, update, recordedAtMs)
        // Starting a download clears any pause, so discover reports autoResume for this version
        // afterwards.
        val paused = File(directory, PAUSE_MARKER_FILE_NAME)
        if (paused.exists() && !paused.delete()) throw IOException("Cannot clear paused update marker")

        val part = partFile(version)
        // A part file is resumable only as a regular file of 1 to sizeBytes bytes: with sizeBytes
        // 1000, a 400-byte part resumes at 400, while 0 or 1200 bytes is deleted and restarts at
        // 0.
        val validRange = part.isFile && part.length() in 1L..update.sizeBytes
        val retained =
            if (validRange) {
                part.length()
            } else {
                if (part.exists()) part.delete()
                0L
            }
        return PendingDownloadArtifact(part = part, resumeBytes = retained)
    }

    @Throws(IOException::class)
    fun promotePartFile(versionCode: Int): File {
        val part = partFile(versionCode)
        val finalFile = finalApkFile(versionCode)
        if (!part.isFile) throw IOException("Update part file is missing")
        if (finalFile.exists() && !finalFile.delete()) throw IOException("Cannot replace existing update APK")
        if (!part.renameTo(finalFile)) throw IOException("Cannot promote update APK")
        return finalFile
    }

    @Throws(IOException::class)
    fun writeSidecar(
        versionCode: Int,
        update: AppUpdateDto,
        verifiedAtMs: Long,
    ) {
        // require throws IllegalArgumentException, not IOException, when the update's version
        // differs from the directory.
        require(update.latestVersionCode == versionCode) { "Sidecar version does not match directory" }
        if (!finalApkFile(versionCode).isFile) throw IOException("Verified update APK is missing")
        writeSidecarRecord(
            versionCode = versionCode,
            update = update,
            timestampMs = verifiedAtMs,
        )
    }

    @Throws(IOException::class)
    fun writePendingSidecar(
        versionCode: Int,
        update: AppUpdateDto,
        recordedAtMs: Long,
    ) {
        require(update.latestVersionCode == versionCode) { "Sidecar version does not match directory" }
        writeSidecarRecord(
            versionCode = versionCode,
            update = update,
            timestampMs = recordedAtMs,
        )
    }

    @Throws(IOException::class)
    private fun writeSidecarRecord(
        versionCode: Int,
        update: AppUpdateDto,
        timestampMs: Long,
    ) {
        val directory = versionDirectory(versionCode)
        // The timestamp lands in verifiedAtMs for pending records too, so that field alone does
        // not show whether the APK was verified.
        val sidecar =
            VerifiedUpdateSidecar(
                schemaVersion = SIDECAR_SCHEMA_VERSION,
                verifiedAtMs = timestampMs,
                apkFileName = APK_FILE_NAME,
                update = update,
            )
        val bytes = sidecarAdapter.toJson(sidecar).toByteArray(Charsets.UTF_8)
        // AtomicFile writes to a separate file and swaps it in on finishWrite, so a crash
        // mid-write leaves the previous sidecar readable; failWrite discards the partial output
        // before the error is rethrown.
        val atomicFile = AtomicFile(File(directory, SIDECAR_FILE_NAME))
        val stream = atomicFile.startWrite()
        try {
            stream.write(bytes)
            stream.flush()
            atomicFile.finishWrite(stream)
        } catch (throwable: Throwable) {
            atomicFile.failWrite(stream)
            throw throwable
        }
    }

    /**
     * Scans the update root, removes outdated or invalid entries and returns the newest
     * restorable version; other restorable versions are deleted.
     */
    fun discover(currentVersionCode: Int): RestoreDiscovery {
        if (!root.exists()) return RestoreDiscovery.Empty
        val childEntries = root.listFiles()?.toList() ?: emptyList()
        if (childEntries.isEmpty()) return RestoreDiscovery.Empty
        val candidates = mutableListOf<Pair<Int, RestoreDiscovery>>()
        var corrupt = false
        childEntries.forEach { entry ->
            val version = entry.name.toIntOrNull()
            // Only directories with positive integer names whose canonical parent is the root are
            // examined; anything else, such as a stray file "tmp" or a link resolving elsewhere,
            // is removed and counts as corruption.
            val safeDirectory = version != null && version > 0 && entry.isDirectory && isDirectChildInsideRoot(entry)
            if (!safeDirectory) {
                deleteControlledEntry(entry)
                corrupt = true
                return@forEach
            }
            // Versions up to the installed one are removed without counting as corrupt: with
            // currentVersionCode 42, directories 40 and 42 go and 43 is examined.
            if (version <= currentVersionCode) {
                entry.deleteRecursively()
                return@forEach
            }
            val apk = File(entry, APK_FILE_NAME)
            val part = File(entry, PART_FILE_NAME)
            val sidecar = readSidecar(File(entry, SIDECAR_FILE_NAME))
            val valid =
                sidecar != null &&
                    sidecar.schemaVersion == SIDECAR_SCHEMA_VERSION &&
                    sidecar.apkFileName == APK_FILE_NAME &&
                    sidecar.update.latestVersionCode == version
            when {
                // A Candidate needs a finished APK and no part file; Pending needs no APK, and a
                // missing part counts as 0 bytes; a required update auto-resumes even when paused.
                // Anything else, such as both APK and part present, is deleted as corrupt.
                valid && !part.exists() && apk.isFile ->
                    candidates += version to RestoreDiscovery.Candidate(apk, checkNotNull(sidecar))
                valid && !apk.exists() ->
                    candidates += version to
                        RestoreDiscovery.Pending(
                            update = checkNotNull(sidecar).update,
                            partBytes = part.takeIf(File::isFile)?.length() ?: 0L,
                            autoResume =
                                checkNotNull(sidecar).update.required ||
                                    !File(entry, PAUSE_MARKER_FILE_NAME).exists(),
                        )
                else -> {
                    corrupt = true
                    entry.deleteRecursively()
                }
            }
        }
        // The highest version wins: directories 43 (Pending) and 45 (Candidate) yield 45 and
        // delete 43. With no candidates, the result is Corrupt if something invalid was removed,
        // else Empty.
        val chosen =
            candidates.maxWithOrNull(compareBy<Pair<Int, RestoreDiscovery>> { it.first })
                ?: return if (corrupt) RestoreDiscovery.Corrupt else RestoreDiscovery.Empty
        // Identity comparison drops exactly the chosen pair from the deletion list.
        candidates
            .filterNot { it === chosen }
            .forEach { versionDirectory(it.first, create = false).deleteRecursively() }
        return chosen.second
    }

    fun deleteVersion(versionCode: Int) {
        // create = false so deleting a version never creates its directory first.
        val directory = versionDirectory(versionCode, create = false)
        if (directory.exists()) directory.deleteRecursively()
    }

    @Throws(IOException::class)
    fun markPendingPaused(versionCode: Int) {
        val marker = File(versionDirectory(versionCode), PAUSE_MARKER_FILE_NAME)
        if (marker.exists() && !marker.isFile) throw IOException("Paused update marker is not a file")
        if (!marker.exists() && !marker.createNewFile()) throw IOException("Cannot persist paused update marker")
    }

    @Throws(IOException::class)
    fun clearPendingPaused(versionCode: Int) {
        val marker = File(versionDirectory(versionCode, create = false), PAUSE_MARKER_FILE_NAME)
        if (marker.exists() && !marker.delete()) throw IOException("Cannot clear paused update marker")
    }

    fun deletePart(versionCode: Int) {
        // listFiles is null when the directory is missing, so the empty check passes and delete is
        // just attempted; a remaining sidecar, APK or pause marker keeps the directory.
        val directory = versionDirectory(versionCode, create = false)
        File(directory, PART_FILE_NAME).delete()
        File(directory, TEMP_SIDECAR_FILE_NAME).delete()
        if (directory.listFiles()?.isEmpty() != false) directory.delete()
    }

    fun deleteArtifactsKeepSidecar(versionCode: Int) {
        // The sidecar stays, so discover later sees a valid sidecar without an APK and reports
        // Pending with 0 part bytes.
        val directory = versionDirectory(versionCode, create = false)
        File(directory, PART_FILE_NAME).delete()
        File(directory, APK_FILE_NAME).delete()
        File(directory, TEMP_SIDECAR_FILE_NAME).delete()
        File(directory, "$SIDECAR_FILE_NAME.new").delete()
    }

    /**
     * Any read or parse failure yields null, which every caller treats as an invalid sidecar.
     */
    private fun readSidecar(file: File): VerifiedUpdateSidecar? {
        return runCatching {
            if (!file.isFile) null else sidecarAdapter.fromJson(file.readText(Charsets.UTF_8))
        }.getOrNull()
    }

    private fun versionDirectory(
        versionCode: Int,
        create: Boolean = true,
    ): File {
        require(versionCode > 0) { "versionCode must be positive" }
        if (create && !root.exists() && !root.mkdirs()) throw IOException("Cannot create update root")
        val directory = File(root, versionCode.toString())
        // The name is purely numeric, but the canonical check also rejects a version directory
        // that is a link pointing outside the root.
        if (!isDirectChildInsideRoot(directory)) throw IOException("Update path escapes private root")
        if (create && !directory.exists() && !directory.mkdirs()) throw IOException("Cannot create update directory")
        return directory
    }

    private fun isDirectChildInsideRoot(file: File): Boolean =
        runCatching { file.canonicalFile.parentFile == root.canonicalFile }.getOrDefault(false)

    private fun deleteControlledEntry(entry: File) {
        val canonical = runCatching { entry.canonicalFile }.getOrNull()
        val canonicalParent = canonical?.parentFile
        val canonicalRoot = runCatching { root.canonicalFile }.getOrNull()
        // Recursive deletion happens only when the entry resolves directly inside the root;
        // otherwise only the link itself is removed, so contents elsewhere stay untouched.
        if (canonicalParent == canonicalRoot) {
            entry.deleteRecursively()
        } else {
            entry.delete()
        }
    }

    private companion object {
        const val APK_ROOT_DIRECTORY = "apk"
        const val PART_FILE_NAME = "update.apk.part"
        const val APK_FILE_NAME = "update.apk"
        const val SIDECAR_FILE_NAME = "update.apk.meta"
        const val TEMP_SIDECAR_FILE_NAME = "$SIDECAR_FILE_NAME.tmp"
        const val PAUSE_MARKER_FILE_NAME = "$APK_FILE_NAME.paused"
        const val SIDECAR_SCHEMA_VERSION = 1
    }
}

/**
 * Compares only what identifies the downloaded bytes; other fields such as required may change
 * without invalidating a part file.
 */
private fun AppUpdateDto.matchesArtifact(other: AppUpdateDto): Boolean =
    latestVersionCode == other.latestVersionCode &&
        apkUrl == other.apkUrl &&
        sha256.equals(other.sha256, ignoreCase = true) &&
        sizeBytes == other.sizeBytes
