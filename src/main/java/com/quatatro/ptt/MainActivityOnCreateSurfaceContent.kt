package com.quatatro.ptt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun MainActivityOnCreateSurfaceContent(activity: MainActivity) {
    // The navigation host of the whole app: one NavHostContent per activity.
    remember(activity) { NavHostContent(activity) }()
}
