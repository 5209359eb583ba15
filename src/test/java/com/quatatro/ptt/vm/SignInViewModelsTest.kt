/*
 * Drives e-mail code sign-in and first-sign-in login-name setup through the view models made by
 * their generated factories, over one StubServer that the class starts before its tests and closes
 * after them. Each test calls view-model methods, then uses awaitMain with a condition on the view
 * model's state before it asserts on that state, on the stored tokens or on the setup store.
 * Refused input is checked first in every test, and then the accepted input on the same view
 * model.
 */
package com.quatatro.ptt.vm

import com.quatatro.ptt.testing.AppGraph
import com.quatatro.ptt.testing.StubServer
import com.quatatro.ptt.testing.awaitMain
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** E-mail sign-in and the first sign-in's account setup, through the view models the login screen uses. */
@RunWith(RobolectricTestRunner::class)
class SignInViewModelsTest {
    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun start() { server = StubServer() }
        @AfterClass @JvmStatic fun stop() { server.close() }
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own AppGraph over the one
     * shared server.
     */
    private val graph = AppGraph(server)

    @Test
    fun codeSignInRefusesAWrongCodeThenSignsInWithTheMailedOne() {
        val vm = EmailLoginViewModel_Factory.newInstance(graph.email, graph.setupStore)
        val address = AppGraph.newAddress()
        vm.requestCode(address)
        awaitMain { vm.state.value.challengeId != null }
        val code = server.mailCode(address)

        // Adds one to the mailed code, wraps it within six digits and zero-pads it, so the code
        // sent never matches: "999999" becomes "000000" and "000041" becomes "000042".
        vm.verify(address, ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        // A refused code leaves success false and sets a message, so the wait is for busy to end
        // with a message rather than for success.
        awaitMain { !vm.state.value.busy && vm.state.value.message != null }
        assertEquals("验证码错误或已过期", vm.state.value.message)
        assertFalse(vm.state.value.success)

        vm.verify(address, code)
        awaitMain { vm.state.value.success }
        val setup = vm.state.value.setup!!
        assertTrue(vm.state.value.needsLoginName)
        // A successful verify must have stored the same user id that the setup outcome carries.
        assertEquals(setup.userId, runBlocking { graph.tokens.userIdFlow.first() })
        assertEquals(address, graph.setupStore.lastIdentifier())
    }

    @Test
    fun firstSignInSetupRefusesATakenLoginNameThenSetsAFreeOne() {
        // The nanoTime suffix, always below 100000, keeps this name apart from names that other
        // tests register on the same server.
        val taken = "taken${System.nanoTime() % 100_000}"
        graph.signIn()
        // The first account claims the name, so the second sign-in below runs into it when it
        // saves the same name.
        runBlocking { graph.email.setLoginName(taken) }

        val outcome = graph.signIn()
        val vm = LoginSetupViewModel_Factory.newInstance(graph.email, graph.setupStore)
        vm.bind(outcome)
        // The two empty strings are passed alongside the name; only the name is under test here.
        vm.save(taken, "", "")
        awaitMain { !vm.state.value.busy && vm.state.value.message != null }
        assertEquals("登录名已被使用，请更换", vm.state.value.message)
        assertFalse(vm.state.value.complete)

        vm.save("Free_$taken", "", "")
        awaitMain { vm.state.value.complete }
        assertEquals("Free_$taken", vm.state.value.savedName)
        // Once a name is saved, the setup store no longer offers setup for that outcome.
        assertFalse(graph.setupStore.shouldOffer(outcome))
    }

    @Test
    fun aCodeAskedForWithALoginNameIsMailedToItsAccount() {
        val address = AppGraph.newAddress()
        val name = "Name${System.nanoTime() % 100_000}"
        val userId = graph.signIn(address).userId
        // Clearing the tokens drops the session from the sign-in above, so the user id checked at
        // the end can only come from the sign-in by login name.
        runBlocking { graph.email.setLoginName(name); graph.tokens.clear() }
        val vm = EmailLoginViewModel_Factory.newInstance(graph.email, graph.setupStore)

        vm.requestCode("Unknown_$name")
        awaitMain { !vm.state.value.busy && vm.state.value.message != null }
        // An unknown login name yields a message but no challenge.
        assertEquals(null, vm.state.value.challengeId)

        vm.requestCode(name)
        awaitMain { vm.state.value.challengeId != null }
        assertEquals("请查看注册邮箱", vm.state.value.message)
        // The code is mailed to the account's address, so it is looked up by address, while verify
        // is given the login name.
        vm.verify(name, server.mailCode(address))
        awaitMain { vm.state.value.success }
        assertEquals(userId, runBlocking { graph.tokens.userIdFlow.first() })
    }
}
