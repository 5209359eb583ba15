/*
 * Tests the talk-preparation screen in two steps: first the pure function that maps a
 * permission-result map to an action, then the screen itself rendered with both permissions
 * already granted. The screen part checks that the main button and the diagnostics entry call
 * onSkip and onOpenDiagnostics, in that order.
 */
package com.quatatro.ptt.ui

import android.Manifest
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.quatatro.ptt.testing.ComponentActivityHost
import com.quatatro.ptt.ui.screens.TalkPreparationPermissionAction
import com.quatatro.ptt.ui.screens.TalkPreparationScreen
import com.quatatro.ptt.ui.screens.talkPreparationPermissionAction
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInScreensTest {
    @get:Rule(order = 0) val host = ComponentActivityHost()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun talkPreparationCompletesOnlyWithTheMicrophone() {
        val mic = Manifest.permission.RECORD_AUDIO
        val notifications = Manifest.permission.POST_NOTIFICATIONS
        // Microphone granted and notifications denied gives Complete, so the notification result
        // does not block completion.
        assertEquals(TalkPreparationPermissionAction.Complete, talkPreparationPermissionAction(mapOf(mic to true, notifications to false)))
        // Microphone denied gives ShowDiagnostics even though notifications are granted.
        assertEquals(TalkPreparationPermissionAction.ShowDiagnostics, talkPreparationPermissionAction(mapOf(mic to false, notifications to true)))

        // Everything already granted: the main button goes on at once, without a system dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mic, notifications)
        val calls = mutableListOf<String>()
        // calls records the order in which the callbacks fire; onOpenAccount is not checked.
        rule.setContent { TalkPreparationScreen(onSkip = { calls += "skip" }, onOpenDiagnostics = { calls += "diagnostics" }, onOpenAccount = {}) }
        // This click must produce the first entry in calls, so with every permission granted the
        // main button calls onSkip itself.
        rule.onNodeWithText("开始对讲").performClick()
        // Scrolled into view first, because the diagnostics entry can lie outside the visible
        // area.
        rule.onNodeWithText("权限与网络诊断").performScrollTo().performClick()
        rule.runOnIdle { assertEquals(listOf("skip", "diagnostics"), calls) }
    }
}
