package com.renvora.sdk.scale.model

/**
 * Estado de conexión por báscula.
 */
data class ScaleConnectionState(
    val side: ScaleSide,
    val status: ScaleConnectionStatus,
    val effectiveConfig: SerialConfig? = null,
    val lastFrameAt: Long = 0L,
    val errorCode: String? = null,
    val message: String = "",
    val timestamp: Long = System.currentTimeMillis(),
)
