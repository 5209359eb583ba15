/*
 * Holds a partial download file and the offset to resume from.
 */
package com.quatatro.ptt.data.update

import java.io.File

data class PendingDownloadArtifact(
    val part: File,
    val resumeBytes: Long,
)
