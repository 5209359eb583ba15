/*
 * Declares a Context extension backed by preferencesDataStore, giving one DataStore named
 * "app_update"; JvmName fixes the Java-facing class name.
 */
@file:JvmName("AppUpdatePreferenceKt")

package com.quatatro.ptt.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.appUpdateDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_update")
