package com.renvora.sdk.scale.model

/**
 * Respuesta del hardware tras un comando.
 */
data class CommandAcknowledgement(
    val side: ScaleSide,
    val success: Boolean,
    val code: String,
    val rawData: ByteArray,
    val timestamp: Long = System.currentTimeMillis(),
)
