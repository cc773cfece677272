/*
 * Opens an onboard /dev/ttyS* serial port as a pair of file streams after checking the path, its
 * owner, and its line settings. open runs validate, then stats the device, applies settings with
 * one stty call, and reads them back with a second stty call that verify parses. Any failed step
 * throws SerialPortException with an error code. The instance then reads and writes raw bytes, and
 * whoever opened it must call close to release both streams.
 */
package com.renvora.sdk.scale.transport

import android.system.Os
import com.renvora.sdk.scale.model.SerialConfig
import com.renvora.sdk.scale.model.SerialParity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

internal class BoardUartTransport private constructor(
    private val input: InputStream,
    private val output: OutputStream
) {
    /**
     * Returns whatever count the stream reports, so callers must handle short reads.
     */
    fun read(buffer: ByteArray): Int = input.read(buffer)

    /**
     * Synchronized so that writes from concurrent callers cannot interleave, and each write is
     * flushed before the lock is released.
     */
    @Synchronized
    fun write(bytes: ByteArray) {
        output.write(bytes)
        output.flush()
    }

    fun close() {
        // Each close is wrapped separately, so a failure closing input still lets output be
        // closed.
        runCatching { input.close() }
        runCatching { output.close() }
    }

    companion object {
        private const val STTY = "/system/bin/stty"

        fun open(config: SerialConfig): BoardUartTransport {
            validate(config)
            // A missing path and a permission error both map to the not-found code.
            val stat = runCatching { Os.stat(config.path) }.getOrNull()
                ?: throw SerialPortException(
                    "SERIAL_ENDPOINT_NOT_FOUND",
                    "串口不存在或不可访问：${config.path}"
                )
            // Ports owned by the Bluetooth uid or Bluetooth groups are reserved by the system
            if (stat.st_uid == 1002 || stat.st_gid == 3001 || stat.st_gid == 3002) {
                throw SerialPortException(
                    "SERIAL_PORT_RESERVED",
                    "该串口属于蓝牙等系统保留设备：${config.path}"
                )
            }

            // A nonzero exit code fails the open, and stty's merged stdout and stderr text becomes
            // the message.
            val configureResult = execute(configurationArgs(config))
            if (configureResult.first != 0) {
                throw SerialPortException(
                    "SERIAL_LINE_CONFIG_FAILED",
                    "串口参数配置失败：${configureResult.second}"
                )
            }
            // The exit code of the readback is ignored; verify relies on the text alone, and empty
            // output fails its speed match.
            val readback = execute(listOf(STTY, "-F", config.path, "-a"))
            verify(config, readback.second)?.let {
                throw SerialPortException("SERIAL_LINE_CONFIG_FAILED", it)
            }

            val input = runCatching { FileInputStream(config.path) }.getOrElse {
                throw SerialPortException("SERIAL_OPEN_FAILED", it.message ?: "串口打开失败")
            }
            // If output cannot be opened, the already opened input is closed first so it does not
            // leak.
            val output = runCatching { FileOutputStream(config.path) }.getOrElse {
                runCatching { input.close() }
                throw SerialPortException("SERIAL_OPEN_FAILED", it.message ?: "串口写入通道打开失败")
            }
            return BoardUartTransport(input, output)
        }

        private fun validate(config: SerialConfig) {
            // matches needs the whole path to fit, so /dev/ttyS3 passes while /dev/ttyS and
            // /dev/ttyUSB0 are rejected.
            if (!Regex("/dev/ttyS\\d+").matches(config.path)) {
                throw SerialPortException(
                    "SERIAL_CONFIG_UNSUPPORTED",
                    "当前传输仅支持 /dev/ttyS* 板载串口"
                )
            }
            if (config.baudRate !in setOf(1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200)) {
                throw SerialPortException(
                    "SERIAL_CONFIG_UNSUPPORTED",
                    "不支持的波特率：${config.baudRate}"
                )
            }
            if (config.dataBits !in 5..8 || config.stopBits !in 1..2) {
                throw SerialPortException(
                    "SERIAL_CONFIG_UNSUPPORTED",
                    "数据位或停止位不受支持"
                )
            }
        }

        /**
         * For 9600 baud, 8 data bits, 1 stop bit and no parity, this gives stty -F path 9600 cs8
         * -cstopb -parenb raw -echo -echoe -echok clocal -crtscts min 0 time 1.
         */
        private fun configurationArgs(config: SerialConfig): List<String> {
            val parity = when (config.parity) {
                SerialParity.NONE -> listOf("-parenb")
                SerialParity.ODD -> listOf("parenb", "parodd")
                SerialParity.EVEN -> listOf("parenb", "-parodd")
            }
            return listOf(
                STTY, "-F", config.path,
                config.baudRate.toString(),
                "cs${config.dataBits}",
                if (config.stopBits == 2) "cstopb" else "-cstopb"
            ) + parity + listOf("raw", "-echo", "-echoe", "-echok", "clocal", "-crtscts", "min", "0", "time", "1")
        }

        /**
         * All output is read before waitFor, so the 3-second limit starts only after the process
         * closes its output; any thrown exception becomes exit code -1.
         */
        private fun execute(args: List<String>): Pair<Int, String> = runCatching {
            val process = ProcessBuilder(args).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().use { it.readText().trim() }
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                -1 to "stty 执行超时"
            } else {
                process.exitValue() to output
            }
        }.getOrElse { -1 to (it.message ?: "无法执行 stty") }

        /**
         * Returns null when the readback matches, otherwise the message for the first mismatch;
         * speed 9600 baud with cs8 -cstopb -parenb passes for 9600/8/1/none.
         */
        private fun verify(config: SerialConfig, readback: String): String? {
            val speed = Regex("speed\\s+(\\d+)\\s+baud").find(readback)
                ?.groupValues?.get(1)?.toIntOrNull()
                ?: return "无法读回串口参数"
            if (speed != config.baudRate) {
                return "波特率未生效：期望 ${config.baudRate}，实际 $speed"
            }
            if (!readback.contains("cs${config.dataBits}")) {
                return "数据位未生效"
            }
            // The start-or-whitespace anchor stops "-cstopb" from counting as two stop bits; the
            // parenb check below works the same way.
            val hasTwoStopBits = Regex("(^|\\s)cstopb").containsMatchIn(readback)
            if ((config.stopBits == 2) != hasTwoStopBits) {
                return "停止位未生效"
            }
            if (config.parity == SerialParity.NONE && !readback.contains("-parenb")) {
                return "无校验配置未生效"
            }
            // Only whether parity is enabled is checked, so odd and even are not compared.
            if (config.parity != SerialParity.NONE && !Regex("(^|\\s)parenb").containsMatchIn(readback)) {
                return "校验位未生效"
            }
            return null
        }
    }
}
