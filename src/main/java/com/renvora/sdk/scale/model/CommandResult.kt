package com.renvora.sdk.scale.model

/**
 * Resultado estructurado de un comando.
 */
data class CommandResult(
    val side: ScaleSide,
    val status: CommandExecutionStatus,
    val code: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis(),
)
