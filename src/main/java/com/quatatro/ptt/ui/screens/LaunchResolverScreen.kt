/*
 * Turns the view model's launch destination into a single navigation callback, then reports the
 * decision as committed once the destination is anything but Loading.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import com.quatatro.ptt.vm.LaunchDestination
import com.quatatro.ptt.vm.LaunchResolverViewModel

@Composable
fun LaunchResolverScreen(
    onNavigateLogin: () -> Unit,
    onNavigateChannels: (String?) -> Unit,
    onNavigateRoom: (String) -> Unit,
    onDecisionCommitted: () -> Unit,
    model: LaunchResolverViewModel = hiltViewModel(),
) {
    val destination by model.destination.collectAsState()
    // Keyed on the destination, so the effect restarts for each new value collected; Loading
    // triggers no navigation.
    LaunchedEffect(destination) {
        when (val current = destination) {
            LaunchDestination.Loading -> Unit
            LaunchDestination.Login -> onNavigateLogin()
            is LaunchDestination.Channels -> onNavigateChannels(current.reason)
            is LaunchDestination.Room -> onNavigateRoom(current.groupId)
        }
        // Runs after the navigation callback and only for a final destination.
        if (destination !is LaunchDestination.Loading) onDecisionCommitted()
    }
}
