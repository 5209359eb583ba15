/*
 * The outcome of APK verification is either a verified APK or one failure reason.
 */
package com.quatatro.ptt.data.update

internal sealed interface ApkVerificationResult {
    data class Valid(val apk: VerifiedApk) : ApkVerificationResult
    data class Invalid(val failure: AppUpdateFailure) : ApkVerificationResult
}
