/*
 * Describes one serial port as a device path plus line settings that default to 8 data bits, 1
 * stop bit and no parity, so callers usually supply only the path.
 */
package com.renvora.sdk.scale.model

/**
 * 串口通讯配置
 *
 * @property path       串口设备路径
 * @property baudRate   波特率，默认 115200
 * @property dataBits   数据位，默认 8
 * @property stopBits   停止位，默认 1
 * @property parity     校验位，默认 NONE
 */
data class SerialConfig(
    val path: String,
    val baudRate: Int = 115200,
    val dataBits: Int = 8,
    val stopBits: Int = 1,
    val parity: SerialParity = SerialParity.NONE
) {
    /**
     * Each preset overrides only the path, plus the baud rate for upperLed, so all presets share
     * the constructor's 8N1 framing.
     */
    companion object {
        /** 右秤默认配置（/dev/ttyS5，115200） */
        fun right() = SerialConfig(path = "/dev/ttyS5")

        /** 左秤默认配置（/dev/ttyS7，115200） */
        fun left() = SerialConfig(path = "/dev/ttyS7")

        /** 上层显示屏串口配置（/dev/ttyS4，9600） */
        fun upperLed() = SerialConfig(path = "/dev/ttyS4", baudRate = 9600)
    }
}
