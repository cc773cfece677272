package com.renvora.sdk.scale.model

import kotlin.text.Charsets

/**
 * 秤重数据帧。
 *
 * @property side         左/右秤
 * @property protocol     协议版本标识
 * @property commandFrame 命令帧标志
 *
 * **净重与毛重**
 *  - **净重 [netWeightGrams]**
 *  - **毛重 [grossWeightGrams]**
 *
 * 托架重量 = **毛重 - 净重**
 *
 * @property netWeightGrams       净重（克）
 * @property grossWeightGrams     毛重（克）
 * @property netNegative          净重是否为负数
 * @property grossNegative        毛重是否为负数
 *
 * **状态标志**
 * @property overloaded  超载
 * @property zero        零点
 * @property tared       去皮
 * @property stable      稳定
 *
 * @property temperatureCelsius 温度（整数摄氏）
 * @property scanDataLength     扫码信息长度
 * @property scanData           扫码信息字节
 * @property checksumStatus     校验结果
 * @property rawData            原始数据
 */
data class ScaleFrame(
    val side: ScaleSide,
    val protocol: String,
    val commandFrame: String,
    val netWeightGrams: Int,
    val grossWeightGrams: Int,
    val netNegative: Boolean,
    val grossNegative: Boolean,
    val overloaded: Boolean?,
    val zero: Boolean?,
    val tared: Boolean?,
    val stable: Boolean?,
    val temperatureCelsius: Int,
    val scanDataLength: Int,
    val scanData: ByteArray,
    val checksumStatus: ChecksumStatus,
    val rawData: ByteArray,
    val timestamp: Long = System.currentTimeMillis()
) {
    /** 净重带符号数值 */
    val weightGrams: Int get() = if (netNegative) -netWeightGrams else netWeightGrams

    /** 毛重带符号 */
    val signedGrossWeightGrams: Int get() = if (grossNegative) -grossWeightGrams else grossWeightGrams

    /** 托架重量 = 毛重 - 净重 */
    val tareWeightGrams: Int get() = signedGrossWeightGrams - weightGrams

    /** 是否通过校验 */
    val checksumValid: Boolean get() = checksumStatus != ChecksumStatus.INVALID

    /** 扫码信息字节转字符串（UTF-8） */
    fun getScanDataString(): String = String(scanData, Charsets.UTF_8)
}
