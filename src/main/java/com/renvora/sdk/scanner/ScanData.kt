/*
 * Holds one scan: its text, length, scale side, raw frame hex and timestamp.
 */
package com.renvora.sdk.scanner

import com.renvora.sdk.scale.model.ScaleSide

data class ScanData(
    val value: String,
    val length: Int,
    val source: ScaleSide,
    val rawFrameHex: String,
    val timestamp: Long = System.currentTimeMillis(),
)
