/*
 * Decides where the app opens: the login screen, the channel list, or straight into the last room.
 * Each resolve reads the stored token (refreshing it if needed), then the user id, then the cached
 * last room id, and publishes one result through destination, which starts as Loading. Once a
 * user's membership in a room is confirmed, it is cached per user and room, so later launches skip
 * the network check.
 */
package com.quatatro.ptt.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.AuthRepository
import com.quatatro.ptt.data.GroupRepository
import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.data.auth.TokenCache
import com.quatatro.ptt.data.auth.isExplicitMembershipRejection
import com.quatatro.ptt.util.JwtUtil
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class LaunchResolverViewModel @Inject constructor(
  application: Application,
  private val tokenStore: TokenStore,
  private val groupRepository: GroupRepository,
  private val authRepository: AuthRepository,
) : AndroidViewModel(application) {
  private val _destination = MutableStateFlow<LaunchDestination>(LaunchDestination.Loading)
  val destination: StateFlow<LaunchDestination> = _destination.asStateFlow()

  init {
    resolve()
  }

  /**
   * Runs on init and can be called again. Every exit path sets destination exactly once. The
   * returned Job lets a caller wait for or cancel the check.
   */
  fun resolve(): Job = viewModelScope.launch {
    val token = tokenStore.tokenFlow.first()
    if (token.isNullOrBlank()) {
      _destination.value = LaunchDestination.Login
      return@launch
    }
    // Because of the short-circuit, refresh runs only when shouldRefresh says so. A refresh that
    // returns false sends the user to Login.
    if (JwtUtil.shouldRefresh(token) && !authRepository.refresh()) {
      _destination.value = LaunchDestination.Login
      return@launch
    }
    val userId = tokenStore.userIdFlow.first()
    if (userId.isNullOrBlank()) {
      _destination.value = LaunchDestination.Login
      return@launch
    }

    val appContext = getApplication<Application>()
    // A blank stored room id is treated the same as none.
    val last = TokenCache.getLastRoomId(appContext)?.takeIf { it.isNotBlank() }
    if (last.isNullOrBlank()) {
      _destination.value = LaunchDestination.Channels()
      return@launch
    }
    if (TokenCache.isMembershipVerified(appContext, userId, last)) {
      _destination.value = LaunchDestination.Room(last)
      return@launch
    }

    // runCatching turns any thrown error into a failure, so getOrDefault(false) reads a failed
    // check as "not confirmed" rather than crashing.
    val membershipCheck = runCatching { groupRepository.isMember(last, userId) }
    if (membershipCheck.getOrDefault(false)) {
      TokenCache.setMembershipVerified(appContext, userId, last)
      _destination.value = LaunchDestination.Room(last)
      return@launch
    }

    // Only an explicit rejection or a "not a member" answer forgets the last room;
    // other failures keep it for the next launch.
    val error = membershipCheck.exceptionOrNull()
    // Branch order matters: the explicit-rejection test must come before the general isFailure
    // branch, or rejected rooms would be kept.
    _destination.value = when {
      error != null && error.isExplicitMembershipRejection() -> {
        TokenCache.clearLastRoomId(appContext)
        LaunchDestination.Channels("上次频道不可用，请重新选择频道。")
      }
      membershipCheck.isFailure -> {
        LaunchDestination.Channels("启动校验失败，请从频道列表进入。")
      }
      else -> {
        TokenCache.clearLastRoomId(appContext)
        LaunchDestination.Channels("上次频道不可用，请重新选择频道。")
      }
    }
  }
}
