/*
 * Builds the HTTP stack: base URL, one OkHttpClient with a token-attaching AuthInterceptor,
 * Moshi-backed Retrofit, and two ApiService bindings; the credentialApi one shares the client's
 * interceptors, timeouts and connection pool but has its own Dispatcher. Requests tagged with
 * AuthRequestContext fail with IOException if the session generation or token identity changes
 * while they run.
 */
package com.quatatro.ptt.di

import com.quatatro.ptt.BuildConfig
import com.quatatro.ptt.data.ApiService
import com.quatatro.ptt.data.TokenStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /**
     * Ends with a slash because Retrofit rejects base URLs whose path does not.
     */
    private const val DEBUG_API_BASE_URL = "http://10.0.2.2:8080/"

    @Provides
    @Named("apiBaseUrl")
    @Singleton
    fun provideApiBaseUrl(): String {
        // Precedence is the ptt.apiBaseUrl system property, then the constant in debug builds,
        // then BuildConfig.API_BASE_URL; only that last value is checked for blank, which throws
        // IllegalStateException at first injection.
        return System.getProperty("ptt.apiBaseUrl") ?: if (BuildConfig.DEBUG) DEBUG_API_BASE_URL else BuildConfig.API_BASE_URL.also {
            if (it.isBlank()) {
                error("BuildConfig.API_BASE_URL 未配置")
            }
        }
    }

    @Provides
    @Singleton
    fun provideOkHttp(
        authInterceptor: AuthInterceptor,
        refreshAuthInterceptor: RefreshAuthInterceptor,
    ): OkHttpClient {
        // OkHttp runs application interceptors in the order added, so RefreshAuthInterceptor wraps
        // AuthInterceptor and sees its responses and exceptions, while logging sits innermost and
        // sees the request with the Authorization header already set.
        return OkHttpClient.Builder()
            .addInterceptor(refreshAuthInterceptor)
            .addInterceptor(authInterceptor)
            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    // BASIC omits headers, so the bearer token is not logged.
                    level = HttpLoggingInterceptor.Level.BASIC
                },
            )
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @Provides
    @Singleton
    fun provideMoshi(): Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient, moshi: Moshi, @Named("apiBaseUrl") baseUrl: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)

    @Provides
    @Named("credentialApi")
    @Singleton
    fun provideCredentialApiService(
        client: OkHttpClient,
        moshi: Moshi,
        @Named("apiBaseUrl") baseUrl: String,
    ): ApiService {
        // A separate Dispatcher gives these calls their own request limits and queue, apart from
        // the main client's calls.
        val credentialClient = client.newBuilder()
            .dispatcher(Dispatcher())
            .build()
        return provideRetrofit(credentialClient, moshi, baseUrl).create(ApiService::class.java)
    }

    @Singleton
    class AuthInterceptor @Inject constructor(
        private val tokenStore: TokenStore,
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val requestContext = request.tag(AuthRequestContext::class.java)
            fun checkContext() {
                if (requestContext != null &&
                    tokenStore.authSessionGeneration() != requestContext.generation
                ) {
                    throw IOException("Authentication session changed")
                }
            }

            // Checked before and after the blocking token read, so a generation change during that
            // read still fails the call before any token is attached.
            checkContext()
            val token = runBlocking { tokenStore.tokenFlow.first() }
            checkContext()
            requestContext?.bindOrCheckToken(token)
            // Null or blank token: the request goes out unchanged, with no Authorization header.
            if (token.isNullOrBlank()) {
                return chain.proceed(request)
            }
            val authedRequest = request.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
            return chain.proceed(authedRequest)
        }
    }
}
