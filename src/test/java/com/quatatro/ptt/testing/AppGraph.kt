/*
 * Wires the app's singletons by hand in dependency order: one token store feeds the auth and
 * refresh interceptors, which feed the shared OkHttp client and Retrofit API, and the presence and
 * e-mail repositories are built on those same objects. signIn runs the e-mail login through the
 * app's own repository, reading the mailed code from the server's output. Peer runs the same login
 * directly on the API and keeps its token in a client of its own, so a second user can act without
 * going through this graph's repositories. awaitMain pumps the Robolectric main looper until a
 * condition holds, so view-model coroutines can progress between checks.
 */
package com.quatatro.ptt.testing

import android.app.Application
import android.os.Looper
import com.quatatro.ptt.data.EmailAuthRepository_Factory
import com.quatatro.ptt.data.EmailLoginOutcome
import com.quatatro.ptt.data.GroupRepository_Factory
import com.quatatro.ptt.data.LoginSetupStore_Factory
import com.quatatro.ptt.data.PresenceRepository_Factory
import com.quatatro.ptt.data.PttRepository_Factory
import com.quatatro.ptt.data.TokenStore_Factory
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
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's singletons, wired as DaggerPttApplication_HiltComponents_SingletonC wires them, against [server]. */
class AppGraph(val server: StubServer) {
    /**
     * The Robolectric application; the token store, lease store and setup store are all built on
     * it.
     */
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A single token store instance is handed to the auth interceptor, the refresh interceptor,
     * presence and email, and tests pass it on to view models.
     */
    val tokens = TokenStore_Factory.newInstance(app, BackgroundListeningLeaseStore_Factory.newInstance(app))
    val baseUrl = NetworkModule_ProvideApiBaseUrlFactory.provideApiBaseUrl()
    val moshi = NetworkModule_ProvideMoshiFactory.provideMoshi()
    /**
     * This same refresh instance goes into the OkHttp client and is also passed directly to
     * presence and email.
     */
    val refresh = RefreshAuthInterceptor_Factory.newInstance(tokens, baseUrl, moshi)
    /**
     * Every call made through api, and so through groups and ptt, passes through the auth
     * interceptor over tokens and through refresh.
     */
    val okHttp = NetworkModule_ProvideOkHttpFactory.provideOkHttp(NetworkModule_AuthInterceptor_Factory.newInstance(tokens), refresh)
    val api = NetworkModule_ProvideApiServiceFactory.provideApiService(NetworkModule_ProvideRetrofitFactory.provideRetrofit(okHttp, moshi, baseUrl))
    /**
     * Presence receives tokens, refresh and baseUrl directly rather than the OkHttp client.
     */
    val presence = PresenceRepository_Factory.newInstance(app, tokens, refresh, baseUrl)
    /**
     * The e-mail repository also gets a credential API service built on the same okHttp, moshi and
     * baseUrl as api.
     */
    val email = EmailAuthRepository_Factory.newInstance(
        api, tokens, refresh, presence,
        NetworkModule_ProvideCredentialApiServiceFactory.provideCredentialApiService(okHttp, moshi, baseUrl),
    )
    val setupStore = LoginSetupStore_Factory.newInstance(app)
    /**
     * Both repositories take only api, so they share its client and interceptors.
     */
    val groups = GroupRepository_Factory.newInstance(api)
    val ptt = PttRepository_Factory.newInstance(api)

    /** Signs a new address in through the e-mail code, as this app's user. */
    fun signIn(address: String = newAddress()): EmailLoginOutcome = runBlocking {
        // The policies are fetched first and passed into the request; mailCode then waits for the
        // code the server prints for this address.
        val challenge = email.request(address, email.policies())
        // The outcome is the result of runBlocking; callers use it, for example, for its userId.
        email.authenticate(challenge.challengeId, server.mailCode(address))
    }

    /** Another user on another device: its own session and repositories, not this app's token store. */
    inner class Peer(address: String = newAddress()) {
        /**
         * Built eagerly when the Peer is created, blocking until the login finishes; it calls the
         * API directly instead of going through the email repository.
         */
        val session: EmailSession = runBlocking {
            val appApi = this@AppGraph.api
            val policy = appApi.emailPolicies().data
            // The request passes true together with the terms and privacy versions from the policy
            // fetched just above.
            val id = appApi.emailChallenge(EmailRequest(address, true, policy.termsVersion, policy.privacyVersion)).data.challengeId
            appApi.emailAuthenticate(EmailCode(id, server.mailCode(address))).data
        }
        val userId: String get() = session.user.userId
        /**
         * The only interceptor adds this peer's bearer token; there is no refresh interceptor, so
         * an access token that stops working is not renewed.
         */
        private val client = OkHttpClient.Builder().addInterceptor {
            it.proceed(it.request().newBuilder().header("Authorization", "Bearer ${session.accessToken}").build())
        }.build()
        /**
         * The peer's API uses the graph's moshi and baseUrl but its own client, so its calls carry
         * the peer's token.
         */
        val api = NetworkModule_ProvideApiServiceFactory.provideApiService(NetworkModule_ProvideRetrofitFactory.provideRetrofit(client, moshi, baseUrl))
        val groups = GroupRepository_Factory.newInstance(api)
        val ptt = PttRepository_Factory.newInstance(api)
    }

    companion object {
        /**
         * Takes the first 8 characters of a random UUID, so each call gives a fresh address and
         * repeated sign-ins don't reuse an existing account.
         */
        fun newAddress() = "u${UUID.randomUUID().toString().take(8)}@example.com"
    }
}

/**
 * Runs the main looper, where the view models' coroutines resume, until [done] holds; fails after
 * [timeoutMs]. The looper's clock moves on with the real one, so delays inside the view models end.
 */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The deadline is measured on the wall clock, not on the looper's clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Advances the main looper's clock by 10 ms and runs the tasks that are due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The condition is checked only after an idle step, so even an already-true condition
        // costs one 10 ms step.
        if (done()) return
        // Throws IllegalStateException with the timeout in its message once the deadline passes.
        check(System.currentTimeMillis() < end) { "condition not reached in ${timeoutMs} ms" }
        // The short real sleep gives background threads, such as network calls, time to deliver
        // results onto the looper.
        Thread.sleep(5)
    }
}
