/*
 * Suspends while forwarding each of the client's connection states to one scale side's UI state.
 */
package com.renvora.demo

import com.renvora.sdk.scale.ScaleClient
import com.renvora.sdk.scale.model.ScaleSide

suspend fun collectConnectionState(
    client: ScaleClient,
    viewModel: DemoViewModel,
    side: ScaleSide
) {
    client.state.collect(ConnectionStateCollector(viewModel, side))
}
