package id.zaldaro.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 1-second tick that stores the current time in the transfer row's `now` state.
 */
internal class NowTicker(private val nowState: MutableState<Long>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Never returns by itself; it ends only when the coroutine is cancelled during delay.
        while (true) {
            delay(1_000)
            nowState.value = System.currentTimeMillis()
        }
    }
}
