/*
 * Turns incoming scale frames into the latest scan result, exposed as a state flow that holds null
 * until a usable scan arrives.
 */
package com.renvora.sdk.scanner

import com.renvora.sdk.scale.model.ScaleFrame
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ScannerController {

    private val _scanData = MutableStateFlow<ScanData?>(null)
    val scanData: StateFlow<ScanData?> = _scanData

    fun accept(frame: ScaleFrame) {
        if (frame.scanDataLength <= 0) return
        val value = frame.getScanDataString()
        if (value.isEmpty()) return
        // 同じ値が連続して流れないよう1度だけ更新
        if (_scanData.value?.value == value) return

        // Bytes are masked to 0..255 and printed as two uppercase hex digits each, so byte -1
        // becomes FF.
        _scanData.value = ScanData(
            value = value,
            length = frame.scanDataLength,
            source = frame.side,
            rawFrameHex = frame.rawData.joinToString("") { "%02X".format(it.toInt() and 0xFF) },
            timestamp = frame.timestamp,
        )
    }

    /**
     * Resetting to null lets the next scan of the same value publish again.
     */
    fun clear() {
        _scanData.value = null
    }
}
