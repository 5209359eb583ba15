/*
 * Drives two signed-in users against a StubServer started once for the class. Each Member builds
 * its own client, API, repositories and PttLiveKitManager, then signs up by email. One test has a
 * member take the floor and publish PTT states that the other member's manager must report, then
 * mutes and disconnects. The other test changes network capabilities through Robolectric's
 * ConnectivityManager shadow and polls the main looper until the manager reconnects into a new
 * room.
 */
package com.quatatro.ptt.data.livekit

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.quatatro.ptt.data.GroupRepository_Factory
import com.quatatro.ptt.data.PttRepository_Factory
import com.quatatro.ptt.data.dto.EmailCode
import com.quatatro.ptt.data.dto.EmailRequest
import com.quatatro.ptt.data.livekit.PttLiveKitManager.ConnState
import com.quatatro.ptt.di.NetworkModule_ProvideApiBaseUrlFactory
import com.quatatro.ptt.di.NetworkModule_ProvideApiServiceFactory
import com.quatatro.ptt.di.NetworkModule_ProvideMoshiFactory
import com.quatatro.ptt.di.NetworkModule_ProvideRetrofitFactory
import com.quatatro.ptt.di.PttModule_ProvideLiveKitUrlFactory
import com.quatatro.ptt.testing.StubServer
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Managers joined to rooms through the replacement server's tokens and the LiveKit stand-in. */
@RunWith(RobolectricTestRunner::class)
class PttLiveKitManagerTest {
    /**
     * Every test in the class shares one server, which is closed after the last test. Member
     * construction calls server.mailCode, so the server must exist before any Member is built.
     */
    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic fun start() { server = StubServer() }
        @AfterClass @JvmStatic fun stop() { server.close() }
    }

    private val ctx = RuntimeEnvironment.getApplication()

    /** A signed-in user with its own API client and its own manager. */
    private inner class Member {
        // Stays null until the sign-in below finishes. The interceptor reads it on each request,
        // so the policy and challenge calls go out without an Authorization header, and every
        // later call carries the session token.
        private var token: String? = null
        private val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().apply { token?.let { header("Authorization", "Bearer $it") } }.build())
        }.build()
        // Uses the same provider methods as the DI graph, but with this member's client, so two
        // members in one test never share a token.
        private val api = NetworkModule_ProvideApiServiceFactory.provideApiService(
            NetworkModule_ProvideRetrofitFactory.provideRetrofit(
                client, NetworkModule_ProvideMoshiFactory.provideMoshi(), NetworkModule_ProvideApiBaseUrlFactory.provideApiBaseUrl(),
            ),
        )
        val ptt = PttRepository_Factory.newInstance(api)
        val groups = GroupRepository_Factory.newInstance(api)
        val manager = PttLiveKitManager_Factory.newInstance(ctx, PttModule_ProvideLiveKitUrlFactory.provideLiveKitUrl(), ptt)
        // Sign-in runs while the object is constructed. It fetches the email policy, asks for a
        // challenge for a random address that accepts the policy's terms and privacy versions,
        // then answers with the code the server reports for that address.
        val userId: String = runBlocking {
            val address = "u${UUID.randomUUID().toString().take(8)}@example.com"
            val policy = api.emailPolicies().data
            val challenge = api.emailChallenge(EmailRequest(address, true, policy.termsVersion, policy.privacyVersion)).data
            val session = api.emailAuthenticate(EmailCode(challenge.challengeId, server.mailCode(address))).data
            token = session.accessToken
            session.user.userId
        }
    }

    /** Runs the main looper (and its clock) until [done], while the server answers in real time. */
    private fun awaitMain(what: String, done: () -> Boolean) {
        // The 20-second limit uses wall-clock time because idleFor advances the looper's own clock
        // much faster than the real network work being waited on.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // Each pass moves the main looper 100 ms forward and runs what is due, then sleeps 5
            // ms of real time so background threads and the server can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    @Test
    fun speakerWithAFloorTokenTalksAndAListenerInTheRoomReportsTheRemoteSpeaker() = runBlocking {
        val alice = Member()
        val bob = Member()
        val groupId = alice.groups.create("Team", isPublic = true, transmitProtectionSeconds = null).id
        bob.groups.joinPublic(groupId)
        bob.manager.connectAsSpeaker(bob.ptt.speakerToken(groupId), groupId)

        val floor = alice.ptt.acquire(groupId)
        assertTrue(floor.ok)
        alice.manager.connectAsSpeaker(floor.token!!, groupId)
        assertTrue(alice.manager.isRoomReadyForPtt(groupId))
        alice.manager.unmuteMic()
        assertTrue(alice.manager.isLocalMicrophonePublishing(groupId))
        // The listener already counts as busy from Alice's published microphone, before she sends
        // any PTT state.
        assertTrue(bob.manager.remoteBusy.value)

        // The press and the release carry the same id 1. After the release, Bob's speaker is back
        // to null and his PTT flag is false.
        assertTrue(alice.manager.publishPttStateAwait(active = true, pressId = 1L))
        assertEquals(alice.userId, bob.manager.currentRemoteSpeaker.value)
        assertTrue(bob.manager.remotePttActive.value)
        assertTrue(alice.manager.publishPttStateAwait(active = false, releaseId = 1L))
        assertNull(bob.manager.currentRemoteSpeaker.value)
        assertFalse(bob.manager.remotePttActive.value)

        alice.manager.muteMic()
        assertFalse(alice.manager.isLocalMicrophonePublishing(groupId))
        assertEquals(ConnState.CONNECTED, alice.manager.connectionState.value) // the mute is no disconnect
        // With no room left, a further publish returns false, and Bob sees no remote participants.
        alice.manager.disconnect()
        assertEquals(ConnState.IDLE, alice.manager.connectionState.value)
        assertFalse(alice.manager.hasActiveRoom())
        assertFalse(alice.manager.publishPttStateAwait(active = true))
        assertEquals(0, bob.manager.remoteParticipantCount.value)
        bob.manager.disconnect()
    }

    @Test
    fun sustainedNetworkLossSurfacesReconnectingAndRecoveryRejoinsWithAFreshToken() = runBlocking {
        val alice = Member()
        val groupId = alice.groups.create("Team", isPublic = true, transmitProtectionSeconds = null).id
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // INTERNET is always present and VALIDATED only on request. The test toggles only
        // VALIDATED to model losing and regaining a usable connection.
        fun capabilities(validated: Boolean) = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (validated) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(network, capabilities(validated = true))
        alice.manager.connectAsSpeaker(alice.ptt.speakerToken(groupId), groupId)
        val firstRoom = alice.manager.room

        // The shadow's capabilities change before onLost reaches each registered callback, so a
        // query made from a callback sees the same loss.
        shadowOf(cm).setNetworkCapabilities(network, capabilities(validated = false))
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        // RECONNECTING is reached on the main looper, so the test polls for it. Until then PTT is
        // not ready and the reason reads network_unavailable.
        awaitMain("reconnecting") { alice.manager.connectionState.value == ConnState.RECONNECTING }
        assertFalse(alice.manager.pttReadyForActiveRoom.value)
        assertEquals("network_unavailable", alice.manager.lastDisconnectReason.value)

        val back = capabilities(validated = true)
        shadowOf(cm).setNetworkCapabilities(network, back)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, back) }
        // Recovery is signalled by onCapabilitiesChanged with VALIDATED back. Readiness returns
        // only after the rejoin, which must produce a new room and clear the reason.
        awaitMain("rejoined") { alice.manager.pttReadyForActiveRoom.value }
        assertEquals(ConnState.CONNECTED, alice.manager.connectionState.value)
        assertNotSame(firstRoom, alice.manager.room)
        assertNull(alice.manager.lastDisconnectReason.value)
        alice.manager.disconnect()
    }
}
