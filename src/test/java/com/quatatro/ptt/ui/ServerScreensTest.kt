/*
 * Drives the e-mail sign-in screen and the channel list's join-by-code field with their real view
 * models, built from an AppGraph against one StubServer shared by the whole class. Each test gets
 * a fresh graph, and the graph's presence is disconnected after every test. Fields are filled with
 * performTextReplacement, and asynchronous view-model work is awaited with awaitMain, which
 * advances the compose clock by one frame on each poll.
 */
package com.quatatro.ptt.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.quatatro.ptt.testing.AppGraph
import com.quatatro.ptt.testing.ComponentActivityHost
import com.quatatro.ptt.testing.StubServer
import com.quatatro.ptt.testing.awaitMain
import com.quatatro.ptt.ui.components.ToastProvider
import com.quatatro.ptt.ui.screens.EmailLoginScreen
import com.quatatro.ptt.ui.screens.GroupListScreen
import com.quatatro.ptt.vm.EmailLoginViewModel_Factory
import com.quatatro.ptt.vm.GroupListViewModel_Factory
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Screens with their real view models against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ServerScreensTest {
    /**
     * The server lives in the companion, so a single node process serves every test; start assigns
     * it before any test instance reads it.
     */
    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun start() { server = StubServer() }
        @AfterClass @JvmStatic fun stop() { server.close() }
    }

    @get:Rule(order = 0) val host = ComponentActivityHost()
    @get:Rule(order = 1) val rule = createComposeRule()
    /**
     * JUnit creates a new instance for each test, so each test gets its own graph, built after
     * start has run.
     */
    private val graph = AppGraph(server)

    /**
     * Runs after every test, including the one that never touches presence.
     */
    @After fun closeSocket() = graph.presence.disconnect()

    @Test
    fun loginFormChecksTheAddressKeepsSixDigitsAndSignsIn() {
        // An account whose first-sign-in setup was already offered, so the sign-in ends at once.
        val address = AppGraph.newAddress()
        // Signing in here uses up the first mailed code; the screen's own request mails a second
        // code, which mailCode below picks up because it returns the next matching line.
        graph.setupStore.markHandled(graph.signIn(address).userId)
        var signedIn = false
        val vm = EmailLoginViewModel_Factory.newInstance(graph.email, graph.setupStore)
        rule.setContent { EmailLoginScreen(onLoginSuccess = { signedIn = true }, vm = vm) }

        val sendCode = rule.onNode(hasText("获取验证码") and hasClickAction())
        // Clicked once before the address loop, so each assertion inside the loop varies only the
        // address text.
        rule.onNodeWithContentDescription("我已阅读并同意用户协议和隐私政策").performClick()
        // An empty string, a domain with no dot, and a space where the @ belongs: each must leave
        // sendCode disabled.
        for (malformed in listOf("", "bob@mail", "bob mail.com")) {
            rule.onNodeWithContentDescription("邮箱或登录名").performTextReplacement(malformed)
            sendCode.assertIsNotEnabled()
        }
        rule.onNodeWithContentDescription("邮箱或登录名").performTextReplacement(address)
        sendCode.assertIsEnabled().performClick()
        // Waits until the view model holds a challenge id, which means the code request came back
        // from the server.
        awaitMain { rule.mainClock.advanceTimeByFrame(); vm.state.value.challengeId != null }

        val code = rule.onNodeWithContentDescription("6 位邮箱验证码")
        // Only digits are kept, and at most six of them: 12-34ab5678 gives 12345678, and the first
        // six digits are 123456.
        code.performTextReplacement("12-34ab5678")
        code.assertTextContains("123456")
        val login = rule.onNode(hasText("登录") and hasClickAction())
        // Replaced with the real code, taken from the server output produced by the screen's
        // request.
        code.performTextReplacement(server.mailCode(address))
        login.assertIsEnabled()
        // Scrolled into view first, since the button may lie below the 891 dp screen height.
        login.performScrollTo().performClick()
        awaitMain { rule.mainClock.advanceTimeByFrame(); signedIn }
    }

    @Test
    fun joinByCodeFieldKeepsSixDigitsOnly() {
        // Signs in so that the graph's token store holds a session before the view model is
        // created.
        graph.signIn()
        val vm = GroupListViewModel_Factory.newInstance(graph.app, graph.groups, graph.presence, graph.tokens)
        rule.setContent { ToastProvider { GroupListScreen(onPttClick = {}, onGroupDetailClick = {}, onEditGroupClick = {}, vm = vm) } }
        rule.onNodeWithText("频道码/扫码").performClick()

        val field = rule.onNode(hasText("6 位频道码"))
        // Matched by text together with the Button role, so a node with the same text but a
        // different role is not picked.
        val join = rule.onNode(hasText("加入") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        // 12a-34 5678 keeps the digits 12345678, and cutting to six gives 123456, which enables
        // the join button.
        field.performTextReplacement("12a-34 5678")
        field.assertTextContains("123456")
        join.assertIsEnabled()
        // Five digits are not enough, so the join button turns off again.
        field.performTextReplacement("12345")
        join.assertIsNotEnabled()
    }
}
