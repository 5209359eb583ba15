/*
 * Shows the join request load error as a lazy list item, with a retry button under it. The text
 * comes from loadError, and the button changes only refreshToken, so the reload is left to
 * whatever observes that token.
 */
package com.quatatro.ptt.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.quatatro.ptt.ui.theme.AppColors

private class RequestErrorContent(
    private val loadError: MutableState<String?>,
    private val refreshToken: MutableState<Int>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null loadError shows the built-in fallback text rather than an empty label, and
            // the test tag lets UI tests find this message.
            Text(
                loadError.value ?: "加载失败，请重试",
                color = AppColors.light.statusError,
                modifier = Modifier.testTag("join-request-error")
            )
            // Bumping the token triggers a reload of the requests
            TextButton(
                onClick = { refreshToken.value = refreshToken.value + 1 },
                modifier = Modifier.testTag("join-request-retry")
            ) { Text("重试") }
        }
    }
}
