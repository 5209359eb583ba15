/*
 * Resumes the repository's presence after a credential change, handing it the held
 * credential-change lease.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.di.RefreshAuthInterceptor

private class RotatePasswordResume(private val repository: EmailAuthRepository, private val lease: RefreshAuthInterceptor.CredentialChangeLease) {
    suspend operator fun invoke() {
        repository.presence.resumeAfterCredentialChange(lease)
    }
}
