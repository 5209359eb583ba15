/*
 * Lists the results of a restore: nothing, a needed recovery check, a restored update, or an
 * update paired with its failure.
 */
package com.quatatro.ptt.data.update

import com.quatatro.ptt.data.dto.AppUpdateDto

sealed interface RestoreOutcome {
    data object Empty : RestoreOutcome

    data object NeedsRecoveryCheck : RestoreOutcome

    data class Restored(val update: AppUpdateDto) : RestoreOutcome

    data class Failed(
        val update: AppUpdateDto,
        val failure: AppUpdateFailure,
    ) : RestoreOutcome
}
