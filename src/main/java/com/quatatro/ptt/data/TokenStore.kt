package com.quatatro.ptt.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so one DataStore instance owns the "auth" preferences file.
 */
private val Context.tokenDataStore by preferencesDataStore(name = "auth")
