/*
 * Drives two LED strips. The upper strip gets plain ASCII text over its own board UART. The lower
 * strip gets PC681-encoded commands over an optional dedicated UART, or goes through the weighing
 * scale client when no lower path is set. Each side has its own mutex guarding its config and a
 * lazily opened port. A port is opened on first send, reused afterwards, and dropped on any send
 * failure or path change, so the next call reopens it. setBothColors and turnOff run the upper
 * step first and return the first failure they meet.
 */
package com.renvora.sdk.led

import com.renvora.sdk.common.SdkResult
import com.renvora.sdk.scale.ScaleClient
import com.renvora.sdk.scale.model.CommandExecutionStatus
import com.renvora.sdk.scale.model.ScaleColor
import com.renvora.sdk.scale.model.ScaleCommand
import com.renvora.sdk.scale.model.SerialConfig
import com.renvora.sdk.scale.protocol.Pc681Protocol
import com.renvora.sdk.scale.transport.BoardUartTransport
import com.renvora.sdk.scale.transport.SerialPortException

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 双顶灯控制器。
 */
public class LedController internal constructor(
    private val lowerScale: ScaleClient,
) {
    /**
     * The two sides lock separately, so a lower send never waits on an upper one; turnOff takes
     * the upper lock first and then the lower one inside setLowerColor.
     */
    private val upperMutex = Mutex()
    private val lowerMutex = Mutex()
    private val lowerEncoder = Pc681Protocol()
    /**
     * Null means lower commands go through lowerScale instead of a dedicated port.
     */
    private var lowerConfig: SerialConfig? = null
    private var upperConfig: SerialConfig = SerialConfig.upperLed()

    /**
     * These stay null until the first send and are reset to null after any failure or
     * reconfiguration, which forces a fresh open next time.
     */
    private var upperPort: BoardUartTransport? = null
    private var lowerPort: BoardUartTransport? = null

    /** 设置上方顶灯串口；空字符串或 null 使用默认上方灯带配置。 */
    public suspend fun setUpperPort(path: String?) {
        upperMutex.withLock {
            // A null or blank path falls back to the default upper config rather than keeping the
            // previous custom path.
            val normalized = path?.takeIf(String::isNotBlank)
            upperConfig = if (normalized == null) {
                SerialConfig.upperLed()
            } else {
                SerialConfig.upperLed().copy(path = normalized)
            }
            // Closing here makes the next send open the port with the new config.
            closeUpper()
        }
    }

    /**
     * 设置下方顶灯物理串口路径。
     *
     * 传 `null` 或空字符串时，下方顶灯会继续走称重协议命令流。
     */
    public suspend fun setLowerPort(path: String?) {
        lowerMutex.withLock {
            // A null or blank path clears the dedicated port, which sends later lower commands
            // back through the scale client.
            lowerConfig = path?.takeIf(String::isNotBlank)?.let(::SerialConfig)
            closeLower()
        }
    }

    /**
     * 发送纯色持续亮灯命令。
     *
     * 上方灯带命令为明文，红色固定占用 R 通道。
     */
    public suspend fun setUpperColor(
        color: ScaleColor,
        brightness: Int,
    ): SdkResult<Unit> {
        return upperMutex.withLock {
            // The upper range stops at 99 so the brightness fits the two-digit fields of the text
            // command.
            if (brightness !in 0..99) {
                return@withLock SdkResult.failure(
                    "LED_BRIGHTNESS_INVALID",
                    "上方灯带亮度范围为 0～99",
                )
            }
            try {
                upperPort = upperPort ?: BoardUartTransport.open(upperConfig)
                upperPort?.write(upperColorCommand(color, brightness))
                SdkResult.success(message = "上方灯带命令已发送")
            } catch (error: SerialPortException) {
                closeUpper()
                SdkResult.failure(error.errorCode, error.message ?: "上方灯带命令发送失败")
            } catch (error: Throwable) {
                closeUpper()
                SdkResult.failure("LED_SEND_FAILED", error.message ?: "上方灯带命令发送失败")
            }
        }
    }

    /**
     * 设置下方顶灯颜色。
     *
     * 当配置了独立串口时，直接通过该串口发送编码后的命令；
     * 否则通过称重连接发送。
     *
     * - 绿色使用 Blue 通道
     * - 蓝色使用 Green 通道
     * - 红色使用 Red 通道
     */
    public suspend fun setLowerColor(
        color: ScaleColor,
        brightness: Int,
    ): SdkResult<Unit> {
        // Validation happens before taking the lock, so invalid input never waits on a busy lower
        // port.
        if (brightness !in 0..100) {
            return SdkResult.failure(
                "LED_BRIGHTNESS_INVALID",
                "下方灯带亮度范围为 0～100",
            )
        }
        // Green and blue are swapped for the lower strip: a GREEN request at 50 is sent as
        // SetColor(BLUE, 50).
        val mappedColor = when (color) {
            ScaleColor.GREEN -> ScaleColor.BLUE
            ScaleColor.BLUE -> ScaleColor.GREEN
            ScaleColor.RED -> ScaleColor.RED
        }
        val command = ScaleCommand.SetColor(mappedColor, brightness)
        return lowerMutex.withLock {
            // Each branch inside this block returns from withLock, so the scale fallback below
            // runs only when lowerConfig is null.
            lowerConfig?.let { config ->
                try {
                    lowerPort = lowerPort ?: BoardUartTransport.open(config)
                    lowerPort?.write(lowerEncoder.encode(command))
                    return@withLock SdkResult.success(message = "下方灯带命令已发送")
                } catch (error: SerialPortException) {
                    closeLower()
                    return@withLock SdkResult.failure(
                        error.errorCode,
                        error.message ?: "下方灯带命令发送失败",
                    )
                } catch (error: Throwable) {
                    closeLower()
                    return@withLock SdkResult.failure(
                        "LED_SEND_FAILED",
                        error.message ?: "下方灯带命令发送失败",
                    )
                }
            }
            val result = lowerScale.execute(command)
            // Both SENT and ACKNOWLEDGED count as success; for any other status, the scale's code
            // and message are passed through unchanged.
            if (result.status == CommandExecutionStatus.SENT || result.status == CommandExecutionStatus.ACKNOWLEDGED) {
                SdkResult.success(message = "下方灯带命令已发送")
            } else {
                SdkResult.failure(result.code, result.message)
            }
        }
    }

    /** 双灯统一设置。上方默认 99%，下方默认 100%，均由调用方显式指定颜色。 */
    public suspend fun setBothColors(
        color: ScaleColor,
        upperBrightness: Int = 99,
        lowerBrightness: Int = 100,
    ): SdkResult<Unit> {
        // If the upper step fails, the lower strip is left untouched.
        val upper = setUpperColor(color, upperBrightness)
        if (!upper.ok) return upper
        val lower = setLowerColor(color, lowerBrightness)
        if (!lower.ok) return lower
        return SdkResult.success(message = "上方和下方灯带命令已发送")
    }

    /** 直接发送关灯命令，上下灯都恢复为关闭状态。 */
    public suspend fun turnOff(): SdkResult<Unit> {
        return upperMutex.withLock {
            try {
                upperPort = upperPort ?: BoardUartTransport.open(upperConfig)
                upperPort?.write(UPPER_LED_OFF_COMMAND.toByteArray(Charsets.US_ASCII))
            } catch (error: SerialPortException) {
                closeUpper()
                return@withLock SdkResult.failure(error.errorCode, error.message ?: "上方灯带关闭失败")
            } catch (error: Throwable) {
                closeUpper()
                return@withLock SdkResult.failure("LED_SEND_FAILED", error.message ?: "上方灯带关闭失败")
            }
            // The lower strip has no off command here, so brightness 0 is sent instead; BLUE maps
            // to the Green channel. This call runs while the upper lock is still held.
            val lower = setLowerColor(ScaleColor.BLUE, 0)
            if (!lower.ok) return@withLock lower
            SdkResult.success(message = "上方和下方灯带关闭命令已发送")
        }
    }

    /** 关闭上方和下方自管串口。称重连接不由此释放。 */
    @Synchronized
    public fun close() {
        // Only the self-managed ports are released; lowerScale stays open. Each side waits for
        // its lock, so a send in progress finishes before its port is closed.
        runBlocking { upperMutex.withLock { closeUpper() }; lowerMutex.withLock { closeLower() } }
    }

    private fun closeUpper() {
        // runCatching ignores close errors, so the field is always cleared.
        runCatching { upperPort?.close() }
        upperPort = null
    }

    private fun closeLower() {
        runCatching { lowerPort?.close() }
        lowerPort = null
    }

    private fun upperColorCommand(color: ScaleColor, brightness: Int): ByteArray {
        // The brightness is padded to two digits: RED at 7 yields
        // "YF_BrightnessR:07;G:00;B:00;On:00;Off:00_END".
        val value = brightness.toString().padStart(2, '0')
        val (r, g, b) = when (color) {
            ScaleColor.GREEN -> Triple("00", value, "00")
            ScaleColor.BLUE -> Triple("00", "00", value)
            ScaleColor.RED -> Triple(value, "00", "00")
        }
        return "YF_BrightnessR:$r;G:$g;B:$b;On:00;Off:00_END".toByteArray(Charsets.US_ASCII)
    }
}

/** 上方灯带关灯命令。 */
internal const val UPPER_LED_OFF_COMMAND: String = "YF_All_Led_Stop_END"
