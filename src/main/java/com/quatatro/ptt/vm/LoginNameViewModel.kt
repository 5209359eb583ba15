/*
 * Lets the user view and change their login name. load fetches the profile once per view model,
 * and save sends the new name. Both publish through the single state flow, and busy prevents saves
 * from overlapping.
 */
package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatatro.ptt.data.EmailAuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class LoginNameViewModel @Inject constructor(
  private val auth: EmailAuthRepository,
) : ViewModel() {
  private val mutable = MutableStateFlow(LoginNameState())
  val state: StateFlow<LoginNameState> = mutable.asStateFlow()

  /**
   * Set before the fetch, so a failed profile fetch is not retried by later load calls.
   */
  private var loaded = false

  fun load(): Job = viewModelScope.launch {
    if (loaded) return@launch
    loaded = true
    runCatching { auth.profile() }.onSuccess {
      mutable.value = mutable.value.copy(current = it.loginName)
    }
  }

  fun save(name: String): Job = viewModelScope.launch {
    if (mutable.value.busy) return@launch
    // Clears the old message and saved flag so the UI shows only this attempt's outcome.
    mutable.value = mutable.value.copy(busy = true, message = null, saved = false)
    try {
      val saved = auth.setLoginName(name)
      mutable.value = mutable.value.copy(
        current = saved,
        message = "登录名已保存，验证码仍发送到原邮箱",
        saved = true,
      )
    } catch (e: Exception) {
      mutable.value = mutable.value.copy(
        message = "保存失败：登录名可能已被使用，请更换后重试",
      )
    } finally {
      // Runs after success and failure alike, so busy never stays set and another save can start.
      mutable.value = mutable.value.copy(busy = false)
    }
  }
}
