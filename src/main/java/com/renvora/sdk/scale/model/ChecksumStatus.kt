/*
 * Names a checksum outcome: the standard match, one of four variants, or invalid.
 */
package com.renvora.sdk.scale.model

/**
 * Resultado de comprobación de checksum.
 */
enum class ChecksumStatus {
    STANDARD,
    VARIANT_PLUS_3,
    VARIANT_PLUS_10,
    VARIANT_PLUS_35,
    VARIANT_PLUS_42,
    INVALID,
}
