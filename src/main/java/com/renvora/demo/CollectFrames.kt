/*
 * Suspends while feeding every frame from the client into one scale side's display state through
 * FrameCollector.
 */
package com.renvora.demo

import com.renvora.sdk.scale.ScaleClient
import com.renvora.sdk.scale.model.ScaleSide

suspend fun collectFrames(
    client: ScaleClient,
    viewModel: DemoViewModel,
    side: ScaleSide
) {
    client.frames.collect(FrameCollector(viewModel, side))
}
