/*
 * Renders the component gallery inside ToastProvider on a 411 by 891 dp screen and checks two
 * widgets: the bottom sheet opens and then closes again, and a required text field drops its error
 * text once it holds a value.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.quatatro.ptt.testing.ComponentActivityHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The component library's gallery. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ComponentsDemoScreenTest {
    @get:Rule(order = 0) val host = ComponentActivityHost()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun theSheetOpensAndClosesAndTheTextFieldLeavesItsErrorWhenFilled() {
        rule.setContent { ToastProvider { ComponentsDemoScreen(onBack = {}) } }

        // Scrolled into view before the click, because the button may sit below the visible area.
        rule.onNodeWithText("打开底部抽屉").performScrollTo().performClick()
        rule.onNodeWithText("底部抽屉").assertExists()
        rule.onNodeWithText("关闭").performClick()
        // waitUntil polls until no node with the sheet's title remains, since the sheet may still
        // be present on the next idle.
        rule.waitUntil { rule.onAllNodes(hasText("底部抽屉")).fetchSemanticsNodes().isEmpty() }

        // performScrollTo fails when no node matches, so this line also proves the error text is
        // shown while the field is empty.
        rule.onNodeWithText("频道名称不能为空").performScrollTo()
        // The field is found by its label text together with a set-text action, so plain labels
        // elsewhere don't match.
        rule.onNode(hasSetTextAction() and hasText("频道名称")).performTextReplacement("夜班车队")
        // After the replacement, the field matches by its new text instead.
        rule.onNode(hasSetTextAction() and hasText("夜班车队")).assertExists()
        rule.onNodeWithText("频道名称不能为空").assertDoesNotExist()
    }
}
