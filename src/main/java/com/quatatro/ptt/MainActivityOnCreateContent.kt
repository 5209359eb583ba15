/*
 * Wraps the activity's screen content in a ToastProvider before the inner content builds.
 */
package com.quatatro.ptt

import androidx.compose.runtime.Composable
import com.quatatro.ptt.ui.components.ToastProvider

@Composable
internal fun MainActivityOnCreateContent(activity: MainActivity) {
    ToastProvider {
        MainActivityOnCreateInnerContent(activity)
    }
}
