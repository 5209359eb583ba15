/*
 * Recomputes the SHA-256 and byte count of a part file already on disk, and rejects a file longer
 * than the update's declared size. Read errors become StorageWriteException, while an overrun
 * becomes DownloadFailureException with SIZE_MISMATCH. The result is a StreamedArtifact holding a
 * lowercase hex digest.
 */
package com.quatatro.ptt.data.update

import com.quatatro.ptt.data.dto.AppUpdateDto

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

internal class HashExistingPart(
    private val part: File,
    private val update: AppUpdateDto,
) {
    fun hash(): AppUpdateDownloader.StreamedArtifact {
        val digest = MessageDigest.getInstance("SHA-256")
        var bytes = 0L
        try {
            FileInputStream(part).use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    digest.update(buffer, 0, read)
                    bytes += read
                    // Checked after each read, so an oversized file fails once it passes
                    // sizeBytes, while a shorter file still returns normally.
                    if (bytes > update.sizeBytes) {
                        throw AppUpdateDownloader.DownloadFailureException(AppUpdateFailure.SIZE_MISMATCH, true)
                    }
                }
            }
        } catch (exception: AppUpdateDownloader.DownloadFailureException) {
            throw exception
        } catch (exception: IOException) {
            throw AppUpdateDownloader.StorageWriteException(exception)
        }
        // Each byte becomes two hex digits, e.g. 0x0a gives "0a", so 64 characters in all.
        return AppUpdateDownloader.StreamedArtifact(bytes, digest.digest().joinToString("") { "%02x".format(it) })
    }
}
