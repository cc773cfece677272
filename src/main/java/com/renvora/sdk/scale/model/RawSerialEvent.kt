package com.renvora.sdk.scale.model

/**
 * Evento crudo del canal serial.
 */
data class RawSerialEvent(
    val side: ScaleSide,
    val direction: SerialDirection,
    val bytes: ByteArray,
    val hex: String,
    val timestamp: Long = System.currentTimeMillis(),
)
