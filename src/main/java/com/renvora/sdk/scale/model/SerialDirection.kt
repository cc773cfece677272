package com.renvora.sdk.scale.model

/** 串口数据方向 */
enum class SerialDirection { RX, TX }
