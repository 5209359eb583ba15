/*
 * Reacts to each kicked event from the token store by warning the user, tearing down the LiveKit
 * connection and session, and returning to login.
 */
package com.quatatro.ptt

import android.widget.Toast
import androidx.navigation.NavHostController

suspend fun collectKickedEvents(activity: MainActivity, nav: NavHostController) {
    activity.tokenStore.kickedEvents.collect {
        Toast.makeText(activity, "账号已在其他设备登录，请重新登录", Toast.LENGTH_LONG).show()
        // 先断开 LiveKit 连接，失败也继续退出登录
        try { activity.liveKit.disconnect() } catch (_: Exception) {}
        activity.runtimeSessionController.markLoggedOut()
        activity.tokenStore.clear()
        // Removing launch and everything above it keeps back from reaching signed-in screens.
        nav.navigate("login") { popUpTo("launch") { inclusive = true }; launchSingleTop = true }
    }
}
