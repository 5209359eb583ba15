package com.quatatro.ptt.data.livekit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Treats the network as gone only when no new loss and no validated-network
 * gain happens within [windowMs] after [onLost], and the network is still not usable.
 */
internal class NetworkLossDebouncer(
  private val scope: CoroutineScope,
  private val windowMs: Long,
  private val isNetworkUsable: () -> Boolean,
  private val onSustainedLoss: () -> Unit,
) {
  private val lock = Any()
  private var job: Job? = null
  private var gen: Long = 0

  fun onLost() {
    // Only one debounce timer at a time.
    synchronized(lock) {
      // Each timer captures its own generation, so a timer superseded by a later onLost or cancel
      // does nothing, even after it finishes delaying.
      val g = ++gen
      job?.cancel()
      job =
        scope.launch {
          delay(windowMs)
          synchronized(lock) {
            if (gen == g) {
              job = null
              // Checked again at expiry, so a network that became usable without a validated
              // callback does not trigger sustained loss.
              if (!isNetworkUsable()) {
                onSustainedLoss()
              }
            }
          }
        }
    }
  }

  fun onValidatedNetworkAvailable() = cancel()

  /** Cancels synchronously, without launching a coroutine. */
  fun cancel() {
    synchronized(lock) {
      // Bumping gen also voids a timer already past its delay and waiting for the lock.
      gen++
      job?.cancel()
      job = null
    }
  }
}
