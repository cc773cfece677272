package com.renvora.sdk.scale.model

/** 秤位 */
enum class ScaleSide {
    /** 右秤（/dev/ttyS5） */
    RIGHT,
    /** 左秤（/dev/ttyS7） */
    LEFT
}
