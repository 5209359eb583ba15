/*
 * Suspending pass-through that saves the room id with TokenCache for this activity.
 */
package com.quatatro.ptt

import com.quatatro.ptt.data.auth.TokenCache

internal suspend fun setLastRoomId(
    activity: MainActivity,
    id: String
) {
    TokenCache.setLastRoomId(activity, id)
}
