/*
 * Renders one card of the offline message list. Each message in the case becomes a row with its
 * summary and creation time, and a single status line chosen by the case closes the card.
 */
package com.quatatro.ptt.ui.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quatatro.ptt.data.dto.MessageDto
import com.quatatro.ptt.ui.components.Card
import com.quatatro.ptt.ui.theme.AppSpacing

/** Text messages show their text; voice messages their length, e.g. "语音 3s". */
private fun messageSummary(message: MessageDto): String =
    message.textContent?.takeIf { it.isNotBlank() }
        ?: message.durationMs?.let { "语音 ${(it + 999) / 1000}s" }
        ?: "语音留言"

/**
 * One row of the offline message list; the case decides the status line.
 */
@Composable
fun MessageListItem(case: MessageItemCase) {
    // Single-message cases are wrapped in a one-item list so that all four share the row loop
    // below. Only MultiOffline shows several rows and puts their count into the status.
    val (messages, status) = when (case) {
        is MessageItemCase.Online -> listOf(case.message) to "已送达"
        is MessageItemCase.Offline -> listOf(case.message) to "等待对方上线"
        is MessageItemCase.MultiOffline -> case.messages to "${case.messages.size} 条离线留言，等待对方上线"
        is MessageItemCase.Dedupe -> listOf(case.message) to "已送达（重复发送已合并）"
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.space1)) {
            messages.forEach { message ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The weight gives the summary the remaining width, which keeps the time at
                    // the right edge. Voice lengths round up, so 1,001 ms shows as 2s.
                    Text(messageSummary(message), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    Text(message.createdAt, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Drawn once after all rows, so a multi-message card still has a single status line.
            Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
    }
}
