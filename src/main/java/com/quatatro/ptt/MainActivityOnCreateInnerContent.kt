/*
 * Places the activity's content inside a Material 3 Surface, one layer deeper.
 */
package com.quatatro.ptt

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

@Composable
internal fun MainActivityOnCreateInnerContent(activity: MainActivity) {
    Surface {
        MainActivityOnCreateSurfaceContent(activity)
    }
}
