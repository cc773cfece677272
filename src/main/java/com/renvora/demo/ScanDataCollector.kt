/*
 * Mirrors each scanner emission into the view model's UI state, writing the scanned value and a
 * one-line status summary.
 */
package com.renvora.demo

import com.renvora.sdk.scanner.ScanData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ScanDataCollector(
    private val viewModel: DemoViewModel
) : FlowCollector<ScanData?> {
    override suspend fun emit(data: ScanData?) {
        // A null emission resets both fields: the value to "--" and the status to the waiting
        // text.
        viewModel._ui.update {
            it.copy(
                scanValue = data?.value ?: "--",
                scanMeta = data?.let {
                    // Two hex characters per raw byte
                    "${it.length} 位 · ${it.rawFrameHex.length / 2} 字节 · ${viewModel.sourceName(it.source)}"
                } ?: "等待扫码"
            )
        }
    }
}
