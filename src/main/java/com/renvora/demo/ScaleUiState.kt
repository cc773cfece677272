/*
 * An immutable display snapshot of one scale side, holding preformatted text fields alongside
 * connection status, frame count and an acknowledgement flag.
 */
package com.renvora.demo

import com.renvora.sdk.scale.model.ScaleConnectionStatus
import com.renvora.sdk.scale.model.ScaleSide

/**
 * The defaults describe a disconnected scale before any frame arrives: placeholder texts, zero
 * frames, frequency 50 and nothing acknowledged.
 */
data class ScaleUiState(
    val side: ScaleSide,
    val weightText: String = "--",
    val tareText: String = "--",
    val status: ScaleConnectionStatus = ScaleConnectionStatus.DISCONNECTED,
    val statusText: String = "未连接",
    val stableText: String = "--",
    val protocolText: String = "--",
    val temperatureText: String = "--",
    val frequency: Int = 50,
    val commandText: String = "等待操作",
    val frameCount: Long = 0,
    val commandAcknowledged: Boolean = false
)
