/*
 * Applies a chosen serial port path to a scale or LED strip and posts a confirmation message; a
 * null path means the default port.
 */
package com.renvora.demo

import com.renvora.sdk.scale.model.ScaleSide

suspend fun savePort(target: PortTarget, viewModel: DemoViewModel, path: String?) {
    when (target) {
        PortTarget.RIGHT_SCALE -> {
            // Scales are reopened at once and the open result's message is shown; LED targets only
            // store the path.
            val result = viewModel.sdk.openRight(viewModel.scaleConfig(ScaleSide.RIGHT, path))
            viewModel._messages.tryEmit("右侧秤盘串口已保存：${path ?: "默认"} · ${result.message}")
        }
        PortTarget.LEFT_SCALE -> {
            val result = viewModel.sdk.openLeft(viewModel.scaleConfig(ScaleSide.LEFT, path))
            viewModel._messages.tryEmit("左侧秤盘串口已保存：${path ?: "默认"} · ${result.message}")
        }
        // The upper LED message is emitted after the when, by the check below.
        PortTarget.UPPER_LED -> viewModel.sdk.leds.setUpperPort(path)
        PortTarget.LOWER_LED -> {
            viewModel.sdk.leds.setLowerPort(path)
            viewModel._messages.tryEmit("下方灯带串口已保存：${path ?: "默认（跟随右侧秤盘）"}，下次发送生效")
        }
    }
    // Only the upper LED target is left here
    if (target == PortTarget.UPPER_LED) {
        viewModel._messages.tryEmit("上方灯带串口已保存：${path ?: "默认"}，下次发送生效")
    }
}
