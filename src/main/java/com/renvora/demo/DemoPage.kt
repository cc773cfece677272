/*
 * Enumerates the three pages the demo UI can show; DemoUiState defaults to SCALE.
 */
package com.renvora.demo

enum class DemoPage {
    SCALE,
    VALIDATION,
    RAW
}
