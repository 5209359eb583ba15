/*
 * Makes Hilt supply PackageManagerAppUpdateArchiveInspector wherever AppUpdateArchiveInspector is
 * injected; @Singleton on the binding means one instance is created on first request and shared
 * across the singleton component.
 */
package com.quatatro.ptt.di

import com.quatatro.ptt.data.update.AppUpdateArchiveInspector
import com.quatatro.ptt.data.update.PackageManagerAppUpdateArchiveInspector
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class AppUpdateIdentityModule {
    @Binds
    @Singleton
    internal abstract fun bindAppUpdateArchiveInspector(
        implementation: PackageManagerAppUpdateArchiveInspector,
    ): AppUpdateArchiveInspector
}
