/*
 * Sealed set of commands for the scale, so an exhaustive when needs no else; Tare and Zero are
 * singletons, and the others carry parameters.
 */
package com.renvora.sdk.scale.model

/**
 * Comandos externos enviables hacia la báscula.
 */
sealed class ScaleCommand {
    data class Calibrate(val weightKg: Int) : ScaleCommand()
    data object Tare : ScaleCommand()
    data object Zero : ScaleCommand()
    data class SetFrequency(val intervalMs: Int) : ScaleCommand()
    data class SetColor(val color: ScaleColor, val brightness: Int) : ScaleCommand()
}
