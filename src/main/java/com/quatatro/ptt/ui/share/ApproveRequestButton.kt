/*
 * Implements a composable button that approves one join request. A click clears pendingApprove,
 * then calls handleJoinRequest with true. It also passes read and write lambdas over requests, so
 * that call can read the shared list and replace it.
 */
package com.quatatro.ptt.ui.share

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quatatro.ptt.vm.GroupShareViewModel

import kotlinx.coroutines.CoroutineScope

private class ApproveRequestButton(
    private val operationGate: JoinRequestOperationGate,
    private val scope: CoroutineScope,
    private val viewModel: GroupShareViewModel,
    private val groupId: String,
    private val context: Context,
    private val item: JoinRequestItem,
    private val pendingApprove: MutableState<JoinRequestItem?>,
    private val processingRequestIds: MutableState<Set<String>>,
    private val requests: MutableState<List<JoinRequestItem>>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // pendingApprove is reset before the request is handled, so it is already cleared however
        // handleJoinRequest turns out.
        TextButton(onClick = {
            pendingApprove.value = null
            handleJoinRequest(operationGate, scope, processingRequestIds, viewModel, groupId, context, { requests.value }, { requests.value = it }, item, true)
        }) { Text("通过") }
    }
}
