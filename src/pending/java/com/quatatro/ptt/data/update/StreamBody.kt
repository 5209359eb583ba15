/*
 * Copies an HTTP body stream into the part file while computing its SHA-256 and reporting progress
 * to the downloader. When appending, it first replays the existing part into the digest, so the
 * final hash covers the whole file, and it checks that part's length against existingBytes. Each
 * chunk is size-checked, then written, hashed and counted. The file is flushed and synced before
 * the result is returned.
 */
package com.quatatro.ptt.data.update

import com.quatatro.ptt.data.dto.AppUpdateDto

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

internal class StreamBody(
    private val existingBytes: Long,
    private val append: Boolean,
    private val part: File,
    private val input: InputStream,
    private val update: AppUpdateDto,
    private val downloader: AppUpdateDownloader,
) {
    fun stream(): AppUpdateDownloader.StreamedArtifact {
        val digest = MessageDigest.getInstance("SHA-256")
        // Starting at existingBytes makes the size limit and progress include the resumed portion.
        var bytes = existingBytes
        if (append) {
            // Replay the already downloaded part into the digest before resuming.
            try {
                FileInputStream(part).use { existing ->
                    val scratch = ByteArray(8192)
                    var replayed = 0L
                    while (true) {
                        val read = existing.read(scratch)
                        if (read < 0) break
                        if (read == 0) continue
                        digest.update(scratch, 0, read)
                        replayed += read
                    }
                    // A part of a different length would make the resumed digest and count
                    // disagree with the file, so it fails with SIZE_MISMATCH.
                    if (replayed != existingBytes) {
                        throw AppUpdateDownloader.DownloadFailureException(AppUpdateFailure.SIZE_MISMATCH, true)
                    }
                }
            } catch (exception: AppUpdateDownloader.DownloadFailureException) {
                throw exception
            } catch (exception: IOException) {
                throw AppUpdateDownloader.StorageWriteException(exception)
            }
        }

        val output = try {
            // With append false the existing file is truncated and the download starts over.
            FileOutputStream(part, append)
        } catch (exception: IOException) {
            throw AppUpdateDownloader.StorageWriteException(exception)
        }
        input.use { source ->
            output.use { destination ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    // Checks the remaining room before writing, so the file never exceeds
                    // sizeBytes: with sizeBytes 100 and bytes 95, a 10-byte read fails.
                    if (read.toLong() > update.sizeBytes - bytes) {
                        throw AppUpdateDownloader.DownloadFailureException(AppUpdateFailure.SIZE_MISMATCH, true)
                    }
                    try {
                        destination.write(buffer, 0, read)
                    } catch (exception: IOException) {
                        throw AppUpdateDownloader.StorageWriteException(exception)
                    }
                    digest.update(buffer, 0, read)
                    bytes += read
                    // Fraction complete, e.g. 50 of 200 bytes gives 0.25.
                    downloader.emitTransferring(update, bytes.toFloat() / update.sizeBytes)
                }
                try {
                    destination.flush()
                    // sync asks the OS to push the data to the storage device, not just to its
                    // buffers.
                    destination.fd.sync()
                } catch (exception: IOException) {
                    throw AppUpdateDownloader.StorageWriteException(exception)
                }
            }
        }
        return AppUpdateDownloader.StreamedArtifact(bytes, digest.digest().joinToString("") { "%02x".format(it) })
    }
}
