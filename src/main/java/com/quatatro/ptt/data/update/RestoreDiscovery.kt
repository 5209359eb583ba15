/*
 * Lists what a restore scan can find: nothing, an unfinished download with its size and resume
 * choice, a finished APK with its sidecar, or corrupt state.
 */
package com.quatatro.ptt.data.update

import com.quatatro.ptt.data.dto.AppUpdateDto
import java.io.File

sealed interface RestoreDiscovery {
    data object Empty : RestoreDiscovery

    data class Pending(
        val update: AppUpdateDto,
        val partBytes: Long,
        val autoResume: Boolean,
    ) : RestoreDiscovery

    data class Candidate(
        val apk: File,
        val sidecar: VerifiedUpdateSidecar,
    ) : RestoreDiscovery

    data object Corrupt : RestoreDiscovery
}
