/*
 * Holds the room screen's Compose entry point, two timing constants and a compact text style, plus
 * an effect that re-runs room entry each time the screen resumes. RoomScreen packs its parameters
 * and view models, which Hilt supplies by default, into one argument bundle for RoomScreenRoute.
 * The resume effect calls its three callbacks in a fixed order: runtime entry, then PTT entry only
 * when needed, then owner loading.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.quatatro.ptt.data.runtime.PttRuntimeSessionController
import com.quatatro.ptt.vm.AppUpdateViewModel
import com.quatatro.ptt.vm.DirectCallViewModel
import com.quatatro.ptt.vm.GroupListViewModel
import com.quatatro.ptt.vm.OwnerExitViewModel
import com.quatatro.ptt.vm.PttViewModel

/**
 * Both values are in milliseconds: 15 seconds here and 1.2 seconds below.
 */
internal const val ROOM_MEMBERSHIP_REFRESH_INTERVAL_MS = 15_000L
internal const val DIRECT_CALL_RESULT_AUTO_DISMISS_MS = 1_200L

/**
 * Turning off font padding drops the extra space Android adds above and below glyphs, so text fits
 * tightly in its bounds.
 */
internal val tightTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

@Composable
internal fun RoomResumeLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    groupId: String,
    shouldEnterPtt: Boolean,
    pttActive: Boolean,
    onRuntimeEnter: (String) -> Unit,
    onPttEnter: (String) -> Unit,
    onOwnerLoad: (String) -> Unit,
) {
    // The observer outlives recompositions, so it reads the latest values through updated state.
    val latestShouldEnterPtt by rememberUpdatedState(shouldEnterPtt)
    val latestPttActive by rememberUpdatedState(pttActive)
    val latestOnRuntimeEnter by rememberUpdatedState(onRuntimeEnter)
    val latestOnPttEnter by rememberUpdatedState(onPttEnter)
    val latestOnOwnerLoad by rememberUpdatedState(onOwnerLoad)
    // The effect is keyed on owner and group, so changing either removes the old observer and
    // registers a new one. That is why groupId can be captured directly, while the other values go
    // through updated state.
    DisposableEffect(lifecycleOwner, groupId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                latestOnRuntimeEnter(groupId)
                // PTT entry is skipped when it is not wanted or is already active, so resuming
                // does not enter PTT a second time.
                if (latestShouldEnterPtt && !latestPttActive) {
                    latestOnPttEnter(groupId)
                }
                latestOnOwnerLoad(groupId)
            }
        }
        // An observer added to a lifecycle that is already resumed is brought up to the current
        // state, so ON_RESUME fires at once on first composition too.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer here stops a disposed screen from still reacting to later resumes.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

/**
 * Room/PTT screen entry point: bundles its parameters and view models into
 * room screen arguments and hands them to [RoomScreenRoute].
 */
@Composable
fun RoomScreen(
    groupId: String,
    groupNameOverride: String? = null,
    isOwnerOverride: Boolean = false,
    groupLabelHintOverride: String? = null,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit = {},
    onMemberSelected: (String) -> Unit = {},
    onRoomSelected: (String) -> Unit = {},
    onPttTargetChanged: (String) -> Unit = {},
    onDirectCallDismiss: () -> Unit = {},
    onOwnerExit: () -> Unit = {},
    dialogVisibleState: MutableState<Boolean>? = null,
    runtimeSession: PttRuntimeSessionController,
    pttViewModel: PttViewModel = hiltViewModel(),
    directCallViewModel: DirectCallViewModel = hiltViewModel(),
    groupListViewModel: GroupListViewModel = hiltViewModel(),
    appUpdateViewModel: AppUpdateViewModel = hiltViewModel(),
    ownerExitViewModel: OwnerExitViewModel = hiltViewModel(),
) {
    RoomScreenRoute(
        createRoomScreenArgs(
            groupId,
            groupNameOverride,
            isOwnerOverride,
            groupLabelHintOverride,
            onBack,
            onOpenSettings,
            onMemberSelected,
            onRoomSelected,
            onPttTargetChanged,
            onDirectCallDismiss,
            onOwnerExit,
            dialogVisibleState,
            runtimeSession,
            pttViewModel,
            directCallViewModel,
            groupListViewModel,
            appUpdateViewModel,
            ownerExitViewModel,
        ),
    )
}
