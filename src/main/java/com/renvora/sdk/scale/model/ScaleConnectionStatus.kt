/*
 * Operational phases of a serial link, from disconnected through receiving, plus stale and error.
 */
package com.renvora.sdk.scale.model

/**
 * Estado operacional de la conexión serial.
 */
enum class ScaleConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    OPEN,
    RECEIVING,
    STALE,
    ERROR,
}
