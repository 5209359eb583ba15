/*
 * Runs the data layer against a local StubServer started with a known JWT secret, building each
 * repository by hand from the generated factories in dependency order. The shared TokenStore holds
 * the one signed-in session. Peer gives other accounts their own sessions through raw API calls
 * and an OkHttpClient that only stamps their bearer token. The tests cover email-code sign-in,
 * first password setup, token refresh and session kick, approval joins and the talk floor, and
 * presence over Socket.IO; expiredCopyOf forges tokens with the shared secret so the refresh path
 * runs on demand.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.EmailCode
import com.quatatro.ptt.data.dto.EmailRequest
import com.quatatro.ptt.data.dto.EmailSession
import com.quatatro.ptt.data.runtime.BackgroundListeningLeaseStore_Factory
import com.quatatro.ptt.di.NetworkModule_AuthInterceptor_Factory
import com.quatatro.ptt.di.NetworkModule_ProvideApiBaseUrlFactory
import com.quatatro.ptt.di.NetworkModule_ProvideApiServiceFactory
import com.quatatro.ptt.di.NetworkModule_ProvideCredentialApiServiceFactory
import com.quatatro.ptt.di.NetworkModule_ProvideMoshiFactory
import com.quatatro.ptt.di.NetworkModule_ProvideOkHttpFactory
import com.quatatro.ptt.di.NetworkModule_ProvideRetrofitFactory
import com.quatatro.ptt.di.RefreshAuthInterceptor_Factory
import com.quatatro.ptt.testing.StubServer
import com.quatatro.ptt.util.JwtUtil
import com.quatatro.ptt.vm.EmailSecurityFeedback
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

/** The data layer against the replacement server, wired as DaggerPttApplication_HiltComponents_SingletonC does. */
@RunWith(RobolectricTestRunner::class)
class DataLayerServerTest {
    /**
     * One server serves the whole class: it starts before the first test and closes after the
     * last, so each test signs up fresh random addresses to stay apart.
     */
    companion object {
        /**
         * The server gets this secret and expiredCopyOf signs with it, so forged tokens carry the
         * server's own signature.
         */
        private const val JWT_SECRET = "data-layer-test"
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic fun start() { server = StubServer("--jwt-secret", JWT_SECRET) }
        @AfterClass @JvmStatic fun stop() { server.close() }
    }

    private val ctx = RuntimeEnvironment.getApplication()
    private val tokens = TokenStore_Factory.newInstance(ctx, BackgroundListeningLeaseStore_Factory.newInstance(ctx))
    private val baseUrl = NetworkModule_ProvideApiBaseUrlFactory.provideApiBaseUrl()
    private val moshi = NetworkModule_ProvideMoshiFactory.provideMoshi()
    /**
     * This one refresh interceptor goes to OkHttp, PresenceRepository and EmailAuthRepository, so
     * they all renew tokens through one path.
     */
    private val refresh = RefreshAuthInterceptor_Factory.newInstance(tokens, baseUrl, moshi)
    /**
     * The same client backs the main API here and the credential API below.
     */
    private val okHttp = NetworkModule_ProvideOkHttpFactory.provideOkHttp(NetworkModule_AuthInterceptor_Factory.newInstance(tokens), refresh)
    private val api = NetworkModule_ProvideApiServiceFactory.provideApiService(NetworkModule_ProvideRetrofitFactory.provideRetrofit(okHttp, moshi, baseUrl))
    private val presence = PresenceRepository_Factory.newInstance(ctx, tokens, refresh, baseUrl)
    private val email = EmailAuthRepository_Factory.newInstance(
        api, tokens, refresh, presence,
        NetworkModule_ProvideCredentialApiServiceFactory.provideCredentialApiService(okHttp, moshi, baseUrl),
    )
    /**
     * These repositories use the client above, so their calls pass through its auth and refresh
     * interceptors as the signed-in user.
     */
    private val groups = GroupRepository_Factory.newInstance(api)
    private val ptt = PttRepository_Factory.newInstance(api)

    private fun newAddress() = "u${UUID.randomUUID().toString().take(8)}@example.com"

    /**
     * Fetches the policies, asks for a challenge, then answers it with the code the server mailed;
     * as the first test shows, this fills tokens.
     */
    private suspend fun signIn(address: String): EmailLoginOutcome {
        val challenge = email.request(address, email.policies())
        return email.authenticate(challenge.challengeId, server.mailCode(address))
    }

    /** Another device: signs in without touching this app's token store and calls with its own token. */
    private inner class Peer(address: String) {
        /**
         * Signs in through the API directly rather than EmailAuthRepository, so this app's token
         * store is never written.
         */
        val session: EmailSession = runBlocking {
            val policy = api.emailPolicies().data
            val id = api.emailChallenge(EmailRequest(address, true, policy.termsVersion, policy.privacyVersion)).data.challengeId
            api.emailAuthenticate(EmailCode(id, server.mailCode(address))).data
        }
        /**
         * Every peer request gets the peer's bearer token; there is no refresh interceptor, so a
         * peer token is never renewed.
         */
        private val client = OkHttpClient.Builder().addInterceptor {
            it.proceed(it.request().newBuilder().header("Authorization", "Bearer ${session.accessToken}").build())
        }.build()
        /**
         * These repositories sit on the peer's client, so group and PTT calls act as the peer.
         */
        private val peerApi = NetworkModule_ProvideApiServiceFactory.provideApiService(NetworkModule_ProvideRetrofitFactory.provideRetrofit(client, moshi, baseUrl))
        val groups = GroupRepository_Factory.newInstance(peerApi)
        val ptt = PttRepository_Factory.newInstance(peerApi)
    }

    @Test
    fun emailCodeSignInStoresTokensAndAWrongCodeIs2713() = runBlocking {
        val address = newAddress()
        val challenge = email.request(address, email.policies())
        val code = server.mailCode(address)
        // The next six-digit code after the mailed one, wrapping at a million and zero-padded:
        // 000042 gives 000043, 999999 gives 000000. It always differs from the right code.
        val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        val error = runCatching { email.authenticate(challenge.challengeId, wrong) }.exceptionOrNull() as HttpException
        assertEquals(400, error.code())
        assertEquals("验证码错误或已过期", EmailSecurityFeedback.loginMessage(error, passwordMode = false))

        // After a wrong try, the same challenge still accepts the right code.
        val outcome = email.authenticate(challenge.challengeId, code)
        val access = tokens.tokenFlow.first()!!
        // The stored access token's subject and the stored user id both match the user the server
        // returned.
        assertEquals(outcome.userId, JwtUtil.extractSub(access))
        assertEquals(outcome.userId, tokens.userIdFlow.first())
        assertTrue(tokens.refreshFlow.first()!!.isNotBlank())
    }

    @Test
    fun initialPasswordFromTheFirstSignInLaterSignsIn() = runBlocking {
        val address = newAddress()
        val first = signIn(address)
        try {
            // The setup is tied to the first sign-in's user id and generation and returns that
            // user id.
            assertEquals(first.userId, email.initialPassword("secret-1", LoginSetupOwner(first.userId, first.generation)))
        } finally {
            presence.disconnect() // the credential change resumes presence
        }
        val again = email.loginPassword(address, "secret-1")
        assertEquals(first.userId, again.userId)
        // A later password login reaches the same user and reports a password available.
        assertTrue(again.passwordAvailable)
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndRetriedThenAKickEndsTheSession() = runBlocking {
        val address = newAddress()
        signIn(address)
        val access = tokens.tokenFlow.first()!!
        val oldRefresh = tokens.refreshFlow.first()!!
        // The access token is swapped for an expired copy and the refresh token kept, so the next
        // call must refresh first.
        tokens.updateTokens(expiredCopyOf(access), oldRefresh)

        // This call succeeds only after refresh and retry. The renewed token is fresh, keeps the
        // same session id, and comes with a rotated refresh token.
        assertTrue(groups.listMyGroups().isEmpty())
        val renewed = tokens.tokenFlow.first()!!
        assertFalse(JwtUtil.shouldRefresh(renewed))
        assertEquals(JwtUtil.extractSessionId(access), JwtUtil.extractSessionId(renewed))
        assertNotEquals(oldRefresh, tokens.refreshFlow.first())

        // UNDISPATCHED starts collecting kickedEvents at once, before the peer sign-in below; the
        // wait gives up after 10 s.
        val kicked = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { tokens.kickedEvents.first() } }
        Peer(address) // the same account signs in on another device
        // The first session now gets 401, and the await below returns only if that also emits a
        // kick event.
        val error = runCatching { groups.listMyGroups() }.exceptionOrNull() as HttpException
        assertEquals(401, error.code())
        kicked.await()
    }

    @Test
    fun groupCreateListJoinByCodeApproveAndBusyFloor() = runBlocking {
        signIn(newAddress())
        // Under the approval policy a join by code becomes a pending request, not a membership.
        val group = groups.create("Team", isPublic = false, transmitProtectionSeconds = null, joinPolicy = "approval")
        assertEquals(listOf(group.id), groups.listMyGroups().map { it.id })

        val peer = Peer(newAddress())
        val joined = peer.groups.joinByCodeResult(group.inviteCode!!)
        assertTrue(joined.pending)
        val request = groups.listJoinRequests(group.id).single()
        assertEquals(joined.joinRequestId, request.id)
        assertEquals(peer.session.user.userId, request.applicantId)
        groups.approveJoinRequest(group.id, request.id)
        assertTrue(groups.isMember(group.id, peer.session.user.userId))

        // The peer takes the floor, the owner is refused with a reason naming the busy floor, and
        // once the peer releases, the owner gets it.
        assertTrue(peer.ptt.acquire(group.id).ok)
        val refused = ptt.acquire(group.id)
        assertFalse(refused.ok)
        assertTrue(refused.reason!!, refused.reason!!.contains("麦已被占"))
        peer.ptt.release(group.id)
        assertTrue(ptt.acquire(group.id).ok)
    }

    @Test
    fun presenceChangedArrivesOverSocketIo() = runBlocking {
        val me = signIn(newAddress()).userId
        val group = groups.create("Open", isPublic = false, transmitProtectionSeconds = null)
        // The group is watched and the socket then connected; the first wait needs the signed-in
        // user alone online.
        presence.watchGroup(group.id)
        presence.ensureConnected()
        try {
            withTimeout(10_000) { presence.presence.first { it[group.id]?.onlineUserIds == setOf(me) } }
            Peer(newAddress()).groups.joinByCode(group.inviteCode!!)
            // The peer joins by code but never connects, so the total becomes 2 while online stays
            // 1.
            val changed = withTimeout(10_000) { presence.presence.first { it[group.id]?.totalCount == 2 } }
            assertEquals(1, changed.getValue(group.id).onlineCount)
        } finally {
            // Disconnecting in finally keeps a failed wait from leaving the socket open.
            presence.disconnect()
        }
    }

    /** The same claims with an `exp` in the past, signed with the server's secret. */
    private fun expiredCopyOf(jwt: String): String {
        // JWT segments use base64url without padding.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // The original header is kept, so its stated algorithm must be HS256 for the signature
        // below to match.
        val head = jwt.substringBefore('.')
        // Only sub and sid carry over; iat 1 and exp 2 are seconds after the epoch, long past.
        val claims = """{"sub":"${JwtUtil.extractSub(jwt)}","sid":"${JwtUtil.extractSessionId(jwt)}","iat":1,"exp":2}"""
        val body = encoder.encodeToString(claims.toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(JWT_SECRET.toByteArray(), "HmacSHA256")) }
        // The signature is HMAC-SHA256 over "header.payload" with JWT_SECRET, in JWS compact form.
        return "$head.$body.${encoder.encodeToString(mac.doFinal("$head.$body".toByteArray()))}"
    }
}
