package com.quatatro.ptt.di

import com.quatatro.ptt.BuildConfig
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object PttModule {

    /**
     * Debug builds ignore BuildConfig.LIVEKIT_WS_URL and reach the emulator host through 10.0.2.2.
     */
    private const val DEBUG_LIVEKIT_WS_URL = "ws://10.0.2.2:7880"

    @Provides
    @Named("livekitUrl")
    @Singleton
    fun provideLiveKitUrl(): String {
        // Release builds throw on first injection if the configured URL is blank.
        return System.getProperty("ptt.livekitUrl") ?: if (BuildConfig.DEBUG) DEBUG_LIVEKIT_WS_URL else BuildConfig.LIVEKIT_WS_URL.also {
            if (it.isBlank()) {
                error("BuildConfig.LIVEKIT_WS_URL 未配置")
            }
        }
    }
}
