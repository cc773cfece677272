/*
 * Writes each raw serial event to logcat and queues it as a LogItem in the view model's pending
 * log list.
 */
package com.renvora.demo

import android.util.Log
import com.renvora.sdk.scale.model.RawSerialEvent
import com.renvora.sdk.scale.model.ScaleSide
import kotlinx.coroutines.flow.FlowCollector

class RawEventCollector(
    private val viewModel: DemoViewModel
) : FlowCollector<RawSerialEvent> {
    override suspend fun emit(event: RawSerialEvent) {
        Log.d("ScaleRaw", "${event.side} ${event.direction} ${event.hex}")
        // While the log is paused, events are dropped instead of held.
        if (viewModel._ui.value.logPaused) return
        // Ids come from a shared atomic counter; any side other than RIGHT is labelled left.
        val entry = LogItem(
            id = viewModel.logId.incrementAndGet(),
            time = viewModel.currentTime(),
            channel = if (event.side == ScaleSide.RIGHT) "右侧" else "左侧",
            direction = event.direction.name,
            text = event.hex
        )
        // The append runs under logLock so it cannot interleave with other holders of that lock.
        synchronized(viewModel.logLock) {
            viewModel.pendingLogs += entry
        }
    }
}
