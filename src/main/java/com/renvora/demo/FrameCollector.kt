/*
 * Converts each scale frame for one side into display strings in that side's UI state and counts
 * the frames received.
 */
package com.renvora.demo

import com.renvora.sdk.scale.model.ScaleFrame
import com.renvora.sdk.scale.model.ScaleSide
import kotlinx.coroutines.flow.FlowCollector

class FrameCollector(
    private val viewModel: DemoViewModel,
    private val side: ScaleSide
) : FlowCollector<ScaleFrame> {
    override suspend fun emit(frame: ScaleFrame) {
        viewModel.updateScale(side) {
            // Weight is shown in kilograms with three decimals, so 1234 g becomes "1.234"; the
            // rate text reuses the side's stored frequency, not a value from the frame.
            it.copy(
                weightText = String.format("%.3f", frame.weightGrams / 1000.0),
                tareText = "${frame.tareWeightGrams} g",
                stableText = when (frame.stable) {
                    true -> "稳定"
                    false -> "不稳定"
                    null -> "状态未知"
                },
                protocolText = "${frame.protocol} · ${it.frequency}ms",
                temperatureText = "${frame.temperatureCelsius}℃ · ${
                    if (frame.checksumValid) "校验有效" else "校验异常"
                }",
                commandText = if (frame.checksumValid) {
                    // A bad checksum replaces the command text; valid frames keep the current
                    // text, the warning included.
                    it.commandText
                } else {
                    "结构帧已显示，校验异常"
                },
                frameCount = it.frameCount + 1
            )
        }
    }
}
