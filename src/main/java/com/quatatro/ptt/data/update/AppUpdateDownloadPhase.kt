/*
 * Names the two stages of a download: transferring bytes, then verifying them.
 */
package com.quatatro.ptt.data.update

enum class AppUpdateDownloadPhase {
    TRANSFERRING,
    VERIFYING,
}
