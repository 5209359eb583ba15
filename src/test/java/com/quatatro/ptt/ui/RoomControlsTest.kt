/*
 * Compose UI tests that render single room composables under Robolectric, with no server: the
 * push-to-talk ring's press and release callbacks together with its enabled flag, the direct-call
 * overlay's accept button and its auto-dismiss rule for each state, and the tone settings switch
 * writing to the tone preferences.
 */
package com.quatatro.ptt.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.quatatro.ptt.audio.PttEvent
import com.quatatro.ptt.audio.PttTonePreferences
import com.quatatro.ptt.testing.ComponentActivityHost
import com.quatatro.ptt.ui.components.PttRing
import com.quatatro.ptt.ui.components.PttRingState
import com.quatatro.ptt.ui.screens.DirectCallOverlay
import com.quatatro.ptt.ui.screens.ShouldAutoDismissDirectCallState
import com.quatatro.ptt.vm.DirectCallUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoomControlsTest {
    /**
     * Order 0 makes the host rule register ComponentActivity before the compose rule, at order 1,
     * starts it.
     */
    @get:Rule(order = 0) val host = ComponentActivityHost()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun ringPressAndReleaseReachTheCallbacksOnlyWhileEnabled() {
        val events = mutableListOf<String>()
        // Kept in compose state so that setting it to false recomposes PttRing as disabled.
        val enabled = mutableStateOf(true)
        rule.setContent {
            PttRing(state = PttRingState.idle, onPress = { events += "press" }, onRelease = { events += "release" }, enabled = enabled.value)
        }
        // One down and up at the center should give exactly one press and then one release.
        rule.onNodeWithTag("ptt-ring").performTouchInput { down(center); up() }
        // Runs on the UI thread once the UI is idle, so the recomposition with enabled false
        // happens before the second gesture.
        rule.runOnIdle { enabled.value = false }
        // The second gesture comes while the ring is disabled, so the expected list below still
        // holds only the first pair.
        rule.onNodeWithTag("ptt-ring").performTouchInput { down(center); up() }
        rule.runOnIdle { assertEquals(listOf("press", "release"), events) }
    }

    @Test
    fun directCallOverlayAnswersRingingCallsAndEndedCallsDismissThemselves() {
        var accepted = 0
        var rejected = 0
        rule.setContent {
            DirectCallOverlay(
                state = DirectCallUiState.Incoming("c1", "老王", "g1", "conv1"),
                onAccept = { accepted++ }, onReject = { rejected++ }, onCancel = {}, onEnd = {}, onDismiss = {}, onRetry = {},
            )
        }
        // The caller name, the second constructor argument of Incoming, must appear inside the
        // overlay's prompt text.
        rule.onNodeWithText("老王 发起私聊").assertExists()
        rule.onNodeWithText("接听").performClick()
        // The pair form checks both counters at once: one accept and no reject.
        rule.runOnIdle { assertEquals(1 to 0, accepted to rejected) }
        // The helper returns a nullable Boolean, hence the comparisons with true: Ended gives
        // true, Failed gives false or null, and Idle gives null.
        assertTrue(DirectCallUiState.Ended("rejected").ShouldAutoDismissDirectCallState() == true)
        assertFalse(DirectCallUiState.Failed("x").ShouldAutoDismissDirectCallState() == true)
        assertNull(DirectCallUiState.Idle.ShouldAutoDismissDirectCallState())
    }

    @Test
    fun toneSwitchTurnsTheTransmitTonesOff() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        rule.setContent { ToneSettingsScreen(onBack = {}) }
        // The first toggleable node is the one clicked; afterwards ACQUIRE must be disabled while
        // RX_INCOMING stays enabled, so this switch affects only the transmit event and not
        // incoming audio.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        rule.runOnIdle {
            assertFalse(PttTonePreferences.isEventEnabled(context, PttEvent.ACQUIRE))
            assertTrue(PttTonePreferences.isEventEnabled(context, PttEvent.RX_INCOMING))
        }
    }
}
