package com.renvora.sdk.scale.model

/** 校验位 */
enum class SerialParity { NONE, ODD, EVEN }
