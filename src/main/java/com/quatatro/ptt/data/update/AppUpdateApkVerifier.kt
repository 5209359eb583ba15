/*
 * Checks a downloaded APK against its update metadata and the installed app before treating it as
 * verified. The checks run in a fixed order on the IO dispatcher and stop at the first failure,
 * and each failure maps to its own reason. The order is metadata sanity, file size, SHA-256
 * digest, package name, version, and finally a shared signer. Both identities come from the
 * injected inspector.
 */
package com.quatatro.ptt.data.update

import com.quatatro.ptt.data.dto.AppUpdateDto
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AppUpdateApkVerifier @Inject constructor(
    private val archiveInspector: AppUpdateArchiveInspector,
) {
    /**
     * Cheap checks run first, so hashing and archive parsing happen only for plausible input. For
     * example, with version 41 installed, metadata and APK both at 42 pass the version step, but
     * an APK at 41 fails it.
     */
    suspend fun verify(
        apk: File,
        update: AppUpdateDto,
        currentVersionCode: Int,
    ): ApkVerificationResult = withContext(Dispatchers.IO) {
        // Non-positive size or version, or a sha256 that is not exactly 64 hex characters, fails
        // before the file is touched.
        if (update.sizeBytes <= 0L || update.latestVersionCode <= 0 || !SHA256_PATTERN.matches(update.sha256)) {
            return@withContext ApkVerificationResult.Invalid(AppUpdateFailure.INVALID_METADATA)
        }
        // A missing path, a directory, or a byte count that differs from the advertised size fails
        // here, before hashing.
        if (!apk.isFile || apk.length() != update.sizeBytes) {
            return@withContext ApkVerificationResult.Invalid(AppUpdateFailure.SIZE_MISMATCH)
        }
        val digest = sha256(apk)
        // The comparison ignores case because the computed digest is lowercase, while the metadata
        // pattern also allows uppercase.
        if (!digest.equals(update.sha256, ignoreCase = true)) {
            return@withContext ApkVerificationResult.Invalid(AppUpdateFailure.SHA256_MISMATCH)
        }
        // An archive whose identity cannot be read yields null, which is reported as a package
        // mismatch.
        val candidate = archiveInspector.candidateIdentity(apk)
            ?: return@withContext ApkVerificationResult.Invalid(AppUpdateFailure.PACKAGE_MISMATCH)
        // Only this one fixed package name is accepted.
        if (candidate.packageName != "net.freetalker.app") {
            return@withContext ApkVerificationResult.Invalid(AppUpdateFailure.PACKAGE_MISMATCH)
        }
        // The APK version must equal the advertised version and be strictly newer than the running
        // one.
        if (
            candidate.versionCode != update.latestVersionCode.toLong() ||
            candidate.versionCode <= currentVersionCode.toLong()
        ) {
            return@withContext ApkVerificationResult.Invalid(AppUpdateFailure.VERSION_MISMATCH)
        }
        // The update must share at least one signing certificate with the installed app.
        val installed = archiveInspector.installedIdentity()
        // If either side has no signer hashes, the update is rejected, since an empty set cannot
        // show a shared certificate.
        if (
            installed.signerSha256.isEmpty() ||
            candidate.signerSha256.isEmpty() ||
            installed.signerSha256.intersect(candidate.signerSha256).isEmpty()
        ) {
            return@withContext ApkVerificationResult.Invalid(AppUpdateFailure.SIGNATURE_MISMATCH)
        }
        // The digest handed on is the lowercase hex computed from the file itself.
        ApkVerificationResult.Valid(
            VerifiedApk(
                apk,
                candidate.versionCode.toInt(),
                digest,
            ),
        )
    }

    /**
     * Streams the file through SHA-256 in buffer-sized chunks, so memory use stays flat regardless
     * of APK size, and returns 64 lowercase hex characters.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // A zero-byte read is skipped, and only a negative result (end of stream) ends the
                // loop.
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    companion object {
        /**
         * The pattern is anchored, so the whole string must be exactly 64 hex digits in either
         * case.
         */
        private val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
    }
}
