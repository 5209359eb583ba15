/*
 * Renders the offline-message queue screen from a view model's state flow. The state is collected
 * with lifecycle awareness and a fixed title is shown. A switch on the PendingCase subtype then
 * picks a spinner, an empty hint, an error line, or a header with a lazy list. Each list variant
 * wraps its messages in a matching MessageItemCase before passing them to MessageListItem, so the
 * case decides how rows are drawn.
 */
package com.quatatro.ptt.ui.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * 离线留言队列屏幕
 */

@Composable
fun OfflinePendingScreen(
    modifier: Modifier = Modifier,
    model: OfflinePendingViewModel = hiltViewModel(),
) {
    // Collection pauses while the screen's lifecycle is below started, and each new state value
    // recomposes the whole switch below.
    val ui by model.state.collectAsStateWithLifecycle()

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("离线留言", style = MaterialTheme.typography.titleLarge)
        // Binding the state to pc lets each branch smart-cast and read its own message or messages
        // field.
        when (val pc = ui) {
            is PendingCase.Loading -> {
                // Loading and Empty nest a full-size centred column inside the outer column, so
                // their content sits in the middle of the space below the title.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator()
                    Text("加载中…", style = MaterialTheme.typography.bodyMedium)
                }
            }
            is PendingCase.Empty -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("📭 暂无离线留言", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "对方上线后会在这里看到留言",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            is PendingCase.Error -> {
                // Only the error text is shown here, with no list and no retry control.
                Text("❌ 加载失败: ${pc.message}", style = MaterialTheme.typography.bodyLarge)
            }
            is PendingCase.Pending -> {
                // The count is the list size, so three queued messages read "(3 条)".
                Text("📥 等待对方上线 (${pc.messages.size} 条)", style = MaterialTheme.typography.titleMedium)
                // Each message becomes its own row wrapped as Offline, while the Delivered branch
                // wraps the same kind of list as Online.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(pc.messages) { msg ->
                        MessageListItem(MessageItemCase.Offline(msg))
                    }
                }
            }
            is PendingCase.Delivered -> {
                Text("✅ 已送达 (${pc.messages.size} 条)", style = MaterialTheme.typography.titleMedium)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(pc.messages) { msg -> MessageListItem(MessageItemCase.Online(msg)) }
                }
            }
            is PendingCase.MultiPending -> {
                // Both numbers come from the same list size, so five messages read 已发送 5/5.
                Text(
                    "📤 已发送 ${pc.messages.size}/${pc.messages.size}, 等待对方上线",
                    style = MaterialTheme.typography.titleMedium,
                )
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // 整个消息列表作为单个条目渲染
                    items(listOf(pc.messages)) { msg -> MessageListItem(MessageItemCase.MultiOffline(msg)) }
                }
            }
            is PendingCase.Deduplicated -> {
                Text(
                    "✅ 已送达 (去重, ${pc.messages.size} 条)",
                    style = MaterialTheme.typography.titleMedium,
                )
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Rows here are wrapped as Dedupe, one per message, and the header count is
                    // the size of this list.
                    items(pc.messages) { msg -> MessageListItem(MessageItemCase.Dedupe(msg)) }
                }
            }
        }
    }
}
