package com.quatatro.ptt.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object AppUpdateNetworkModule {
    /**
     * APK downloads go to the update host, so this client has none of the API interceptors.
     */
    @Provides
    @Singleton
    @AppUpdateDownloadClient
    fun provideAppUpdateDownloadClient(): OkHttpClient = OkHttpClient()
}
