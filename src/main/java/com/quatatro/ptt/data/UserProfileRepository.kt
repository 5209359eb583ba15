/*
 * Wraps the email profile endpoints and maps each returned profile through legacyDisplay().
 * updateProfile sends blank or null inputs as null, and identityNote goes into the request's
 * vehicleNumber field. deleteAccount ignores the response body.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.UpdateUserProfileRequest
import com.quatatro.ptt.data.dto.UserProfileDto
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UserProfileRepository @Inject constructor(
    private val api: ApiService,
) {
    suspend fun getProfile(): UserProfileDto =
        api.emailProfile().data.legacyDisplay()

    suspend fun updateProfile(nickname: String?, identityNote: String?): UserProfileDto =
        api
            .emailUpdateProfile(
                UpdateUserProfileRequest(
                    nickname = nickname?.takeIf { it.isNotBlank() },
                    vehicleNumber = identityNote?.takeIf { it.isNotBlank() },
                ),
            )
            .data
            .legacyDisplay()

    suspend fun deleteAccount() {
        api.deleteCurrentAccount()
    }
}
