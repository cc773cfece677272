/*
 * Suspends, queueing each raw serial event from the client as a log entry.
 */
package com.renvora.demo

import com.renvora.sdk.scale.ScaleClient

suspend fun collectRawEvents(client: ScaleClient, viewModel: DemoViewModel) {
    client.rawEvents.collect(RawEventCollector(viewModel))
}
