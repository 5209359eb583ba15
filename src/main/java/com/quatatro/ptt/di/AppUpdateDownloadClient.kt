/*
 * Dagger qualifier, kept in class files, for telling same-typed bindings apart.
 */
package com.quatatro.ptt.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class AppUpdateDownloadClient
