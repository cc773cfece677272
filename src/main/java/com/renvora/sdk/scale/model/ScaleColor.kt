/*
 * Each color carries a fixed integer code, 1 to 3, for use by control commands.
 */
package com.renvora.sdk.scale.model

/**
 * Colores soportados por comando de control.
 */
enum class ScaleColor(val code: Int) {
    RED(1),
    GREEN(2),
    BLUE(3),
}
