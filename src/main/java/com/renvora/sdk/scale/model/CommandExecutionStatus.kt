/*
 * Tracks an external command from sent to acknowledged, or ending in failure, timeout or error.
 */
package com.renvora.sdk.scale.model

/**
 * Estado de ejecución de un comando externo.
 */
enum class CommandExecutionStatus {
    SENT,
    ACKNOWLEDGED,
    FAILED,
    TIMEOUT,
    ERROR,
}
