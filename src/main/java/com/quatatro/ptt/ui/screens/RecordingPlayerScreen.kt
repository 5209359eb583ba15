/*
 * Shows the recordings of one group as a list and plays one recording at a time. The view model is
 * asked to load the group, and its recordings state drives the list. Three remembered values, the
 * current MediaPlayer, the id of the row shown as playing and the coroutine setting up playback,
 * are shared by every row's click handler. A click cancels any pending setup, releases the old
 * player, fetches a playback URL and builds a new player that starts once it is prepared. The
 * player is released when it completes or fails, or when the screen leaves composition.
 */
package com.quatatro.ptt.ui.screens

import android.media.MediaPlayer
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.quatatro.ptt.data.dto.RecordingDto
import com.quatatro.ptt.vm.RecordingViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@Composable
fun RecordingPlayerScreen(
    groupId: String,
    vm: RecordingViewModel = hiltViewModel(),
    onBack: () -> Unit,
) {
    // Each emission of the view model's recordings recomposes the header count and the list.
    val recordings by vm.recordings.collectAsState()
    // The only player this screen releases, on the next click or on dispose.
    var currentPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    // Set as soon as a row is clicked, so the row is highlighted while its URL is still being
    // fetched.
    var currentPlayingId by remember { mutableStateOf<String?>(null) }
    // Kept so that a newer click can cancel a fetch that is still running and stop it from
    // creating a player.
    var playJob by remember { mutableStateOf<Job?>(null) }
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on groupId, so a different group triggers a new load.
    LaunchedEffect(groupId) { vm.loadRecordings(groupId) }

    // Release the MediaPlayer when the screen leaves composition.
    DisposableEffect(Unit) {
        // Clearing the reference also makes a late releaseEnded call for this player leave the
        // playing row untouched.
        onDispose { currentPlayer?.release(); currentPlayer = null }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070707))
            .padding(horizontal = 16.dp, vertical = 18.dp)
            .testTag("b093-recordings-shell"),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = Color(0xFFFFF8ED),
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "录音列表",
                    color = Color(0xFFFFF8ED),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "${recordings.size} 条记录 · 点击播放回放",
                    color = Color(0xFFAAA197),
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are keyed by recording id, so a row keeps its identity when the list reorders.
            items(recordings, key = { it.id }) { r ->
                val isPlaying = currentPlayingId == r.id
                RecordingRow(
                    dto = r,
                    isPlaying = isPlaying,
                    onClick = {
                        // Release the previous player before starting a new one.
                        playJob?.cancel()
                        currentPlayer?.release()
                        currentPlayer = null
                        currentPlayingId = r.id
                        // A player that finished or failed is released; the row stops showing as
                        // playing if that player is still the current one.
                        fun releaseEnded(p: MediaPlayer) {
                            p.release()
                            // Identity check: if another row was clicked meanwhile, currentPlayer
                            // is the newer player, and this callback must not clear that row's
                            // state.
                            if (currentPlayer === p) {
                                currentPlayer = null
                                currentPlayingId = null
                            }
                        }
                        playJob = scope.launch {
                            // Captured before configuration finishes, so the catch block can
                            // release a player whose setDataSource or listener setup threw.
                            var created: MediaPlayer? = null
                            // Any failure while fetching the URL or setting up playback is logged and clears the playing row.
                            try {
                                // Suspends; a click on another row during the fetch cancels this
                                // job.
                                val url = vm.fetchPlaybackUrl(r.id)
                                // Throws if the job was cancelled while the URL was fetched, so a
                                // superseded click creates no player.
                                ensureActive()
                                val mp = MediaPlayer().also { created = it }.apply {
                                    setDataSource(url)
                                    // prepareAsync returns at once; playback begins only in this
                                    // callback, after preparation succeeds.
                                    setOnPreparedListener { it.start() }
                                    setOnCompletionListener(::releaseEnded)
                                    setOnErrorListener { p, what, extra ->
                                        Log.w("RecordingPlayer", "play error what=$what extra=$extra url=$url")
                                        releaseEnded(p)
                                        // Returning true marks the error as handled, so
                                        // MediaPlayer does not also call the completion listener
                                        // and release the player a second time.
                                        true
                                    }
                                    prepareAsync()
                                }
                                // Assigned right after prepareAsync, so a later click or dispose
                                // can release this player even before it starts.
                                currentPlayer = mp
                                Log.d("RecordingPlayer", "play url=$url")
                            } catch (e: CancellationException) {
                                // Rethrown so that cancellation ends the coroutine instead of
                                // being logged as a playback failure.
                                throw e
                            } catch (t: Throwable) {
                                Log.w("RecordingPlayer", "fetchPlaybackUrl/playback failed: ${t.message}")
                                created?.release()
                                // Clears the highlight so the failed row no longer shows as
                                // playing.
                                currentPlayingId = null
                            }
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun RecordingRow(
    dto: RecordingDto,
    isPlaying: Boolean,
    onClick: () -> Unit,
) {
    // One shape shared by background and border so their corners line up.
    val pixelShape = RoundedCornerShape(8.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x0FFFFFFF), pixelShape)
            .border(
                1.dp,
                if (isPlaying) Color(0x99FF9D24) else Color(0x1FFFFFFF),
                pixelShape,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag("recording-row-${dto.id}"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "${dto.startedAt} · ${dto.durationSeconds ?: 0}s",
                color = Color(0xFFFFF8ED),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "speaker: ${dto.startedBy} · status: ${dto.status}",
                color = Color(0xFFAAA197),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        Box(
            modifier = Modifier
                .background(
                    color = if (isPlaying) Color(0xFFFF9D24) else Color(0x12FF9D24),
                    shape = RoundedCornerShape(8.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Only this button starts playback; the rest of the row is not clickable.
            IconButton(onClick = onClick) {
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying) "Playing" else "Play",
                    tint = Color(if (isPlaying) 0xFF070707 else 0xFFFF9D24),
                )
            }
        }
    }
}
