/*
 * Turns scale commands into PC681 byte messages and rebuilds weight frames and command
 * acknowledgements from raw bytes received from a scale. encode keeps no state. append adds bytes
 * to an instance buffer that keeps any incomplete tail between calls, so one instance should
 * receive one stream's bytes in order, and reset clears it when that stream restarts. Each pass of
 * append finds an acknowledgement or a frame start, discards bytes that cannot begin a message and
 * consumes complete messages. After that pass the buffer is trimmed to its newest bytes.
 */
package com.renvora.sdk.scale.protocol

import com.renvora.sdk.scale.model.ChecksumStatus
import com.renvora.sdk.scale.model.CommandAcknowledgement
import com.renvora.sdk.scale.model.ScaleCommand
import com.renvora.sdk.scale.model.ScaleFrame
import com.renvora.sdk.scale.model.ScaleSide

/** PC681 协议：编码命令并从连续字节流中重建数据帧与命令回执。 */
class Pc681Protocol {
    private val buffer = mutableListOf<Byte>()

    /**
     * Zero, tare, calibrate and color commands are wrapped by framed. The frequency command is
     * sent as bare ASCII with no header, checksum or footer.
     */
    fun encode(command: ScaleCommand): ByteArray = when (command) {
        ScaleCommand.Zero -> framed("ZER")
        ScaleCommand.Tare -> framed("TAR")
        is ScaleCommand.SetFrequency -> {
            // Only the five mapped intervals pass this check, so 100 ms becomes "FASTSET:{FRQ=10}"
            // and 120 ms throws.
            val rate = RATE_BY_INTERVAL[command.intervalMs]
                ?: throw IllegalArgumentException("仅支持 50/100/150/200/250ms")
            "FASTSET:{FRQ=$rate}".toByteArray(Charsets.US_ASCII)
        }
        is ScaleCommand.Calibrate -> {
            require(command.weightKg in 1..<10000) { "标定重量范围为 1～9999kg" }
            // The weight is zero-padded to four digits, so 25 kg becomes the body "ICAL0025".
            framed("ICAL%04d".format(command.weightKg))
        }
        is ScaleCommand.SetColor -> {
            require(command.brightness in 0..100) { "秤体亮度范围为 0～100" }
            // Brightness is padded to three digits after the color code, so 7 becomes "007".
            framed("RGB${command.color.code}${command.brightness.toString().padStart(3, '0')}")
        }
    }

    /**
     * Returns only what this call completed, with one side and timestamp for every item. An
     * incomplete message stays buffered and is finished by a later call.
     */
    fun append(
        bytes: ByteArray,
        side: ScaleSide,
        timestamp: Long = System.currentTimeMillis(),
    ): ParseOutput {
        buffer += bytes.toList()
        val frames = mutableListOf<ScaleFrame>()
        val acknowledgements = mutableListOf<CommandAcknowledgement>()
        val errors = mutableListOf<String>()

        while (buffer.isNotEmpty()) {
            val footerIndex = buffer.indexOf(FOOTER)
            val headerIndex = buffer.indexOf(HEADER)
            // A footer that comes before any header and is followed by 'e' or 'E' starts an
            // acknowledgement in reverse order, which ends with a header byte.
            if (footerIndex >= 0 && (headerIndex < 0 || footerIndex < headerIndex) &&
                footerIndex + 1 < buffer.size && (buffer[footerIndex + 1] == 'e'.code.toByte() || buffer[footerIndex + 1] == 'E'.code.toByte())
            ) {
                // Waits for all seven bytes. If byte 6 is not a header, this form is abandoned and
                // the header search below runs instead.
                if (buffer.size < footerIndex + ACK_LENGTH) break
                val ackBytes = buffer.subList(footerIndex, footerIndex + ACK_LENGTH).toByteArray()
                if (ackBytes[6] == HEADER) {
                    val result = ackBytes[4].toInt().toChar().toString()
                    acknowledgements += CommandAcknowledgement(
                        side = side, success = result == "0", code = result,
                        rawData = ackBytes, timestamp = timestamp,
                    )
                    // Removes any junk before the footer together with the acknowledgement.
                    repeat(footerIndex + ACK_LENGTH) { buffer.removeAt(0) }
                    continue
                }
            }
            val start = buffer.indexOf(HEADER)
            // With no header anywhere, nothing buffered can start a message, so all of it is
            // dropped.
            if (start < 0) { buffer.clear(); break }
            repeat(start) { buffer.removeAt(0) }
            if (buffer.size < 2) break

            val second = buffer[1]
            if (second == 'e'.code.toByte() || second == 'E'.code.toByte()) {
                if (buffer.size < ACK_LENGTH) break
                val ackBytes = buffer.take(ACK_LENGTH).toByteArray()
                // A wrong terminator means this header was not a real start, so one byte is
                // dropped and the scan resumes at the next header.
                if (ackBytes[6] != FOOTER) {
                    buffer.removeAt(0)
                    continue
                }
                val result = ackBytes[4].toInt().toChar().toString()
                acknowledgements += CommandAcknowledgement(
                    side = side, success = result == "0", code = result,
                    rawData = ackBytes, timestamp = timestamp,
                )
                repeat(ACK_LENGTH) { buffer.removeAt(0) }
                continue
            }

            if (second != '\n'.code.toByte() && second != '\r'.code.toByte()) {
                buffer.removeAt(0)
                continue
            }

            // A carriage return right after the header marks a compact frame whose fields sit
            // earlier. Otherwise two line-break bytes are required.
            val compact = buffer[1] == '\r'.code.toByte()
            if (!compact && buffer.size < 3) break
            if (!compact && buffer[2] != '\n'.code.toByte() && buffer[2] != '\r'.code.toByte()) {
                buffer.removeAt(0)
                continue
            }

            // 短帧的字段可能整体前移一或两个字节：优先选帧尾吻合的偏移，其次选仍在等待数据的偏移
            val frameStart = when {
                !compact -> 0
                // In compact frames the scan-length field sits at index 24 or 23. With offset -1
                // and field "12", the frame is 29 - 1 + 12 = 40 bytes long and its footer must be
                // at index 39.
                listOf(-1, -2).firstOrNull { offset ->
                    val scanLength = asciiInt(25 + offset, 2, buffer) ?: return@firstOrNull false
                    buffer.size >= BASE_LENGTH + offset + scanLength &&
                        buffer[BASE_LENGTH + offset + scanLength - 1] == FOOTER
                } != null -> {
                    listOf(-1, -2).first { offset ->
                        val scanLength = asciiInt(25 + offset, 2, buffer) ?: return@first false
                        buffer.size >= BASE_LENGTH + offset + scanLength &&
                            buffer[BASE_LENGTH + offset + scanLength - 1] == FOOTER
                    }
                }
                // If no offset already ends in a footer, an offset still short of data is chosen
                // so the loop can wait for more bytes.
                listOf(-1, -2).firstOrNull { offset ->
                    val scanLength = asciiInt(25 + offset, 2, buffer) ?: return@firstOrNull false
                    buffer.size < BASE_LENGTH + offset + scanLength
                } != null -> {
                    listOf(-1, -2).first { offset ->
                        val scanLength = asciiInt(25 + offset, 2, buffer) ?: return@first false
                        buffer.size < BASE_LENGTH + offset + scanLength
                    }
                }
                else -> {
                    // Waits while the scan-length field at offset -1 (indexes 24 and 25) is not
                    // all buffered.
                    if (buffer.size < 26) break
                    errors += "短帧长度或帧尾不匹配"
                    buffer.removeAt(0)
                    continue
                }
            }
            val baseLength = frameStart + BASE_LENGTH
            val scanLength = asciiInt(frameStart + 25, 2, buffer) ?: run {
                if (buffer.size < frameStart + 27) break
                errors += "扫码长度不是两位十进制数"
                buffer.removeAt(0)
                continue
            }
            val totalLength = baseLength + scanLength
            if (buffer.size < totalLength) break
            val frameBytes = buffer.take(totalLength).toByteArray()
            if (frameBytes[totalLength - 1] != FOOTER) {
                errors += "帧尾不匹配"
                buffer.removeAt(0)
                continue
            }

            val flagsOffset = if (compact) -1 else 0
            // Weight and status fields shift by one byte in every compact frame.
            // 字段前移两个字节的帧不带第三个状态位
            val reducedStatusFrame = baseLength == 27
            // Each weight is seven ASCII digits, at index 3 and 10, or 2 and 9 when compact. A
            // malformed weight discards the whole frame, not one byte.
            val net = asciiInt(3 + flagsOffset, 7, frameBytes.toList())
            val gross = asciiInt(10 + flagsOffset, 7, frameBytes.toList())
            if (net == null || gross == null) {
                errors += "重量字段不是七位十进制数"
                repeat(totalLength) { buffer.removeAt(0) }
                continue
            }
            // Sums every byte between the header and the checksum byte, modulo 256.
            val sum = frameBytes.drop(1).take(totalLength - 3).sumOf { it.toInt() and 0xff } and 0xff
            // The distance from the expected sum selects the status: a sum of 0xF0 with checksum
            // byte 0xF3 gives 3, so VARIANT_PLUS_3. Frames are emitted even when INVALID.
            val checksumDelta = ((frameBytes[totalLength - 2].toInt() and 0xff) - sum) and 0xff
            val checksum = when (checksumDelta) {
                0 -> ChecksumStatus.STANDARD
                3 -> ChecksumStatus.VARIANT_PLUS_3
                10 -> ChecksumStatus.VARIANT_PLUS_10
                35 -> ChecksumStatus.VARIANT_PLUS_35
                42 -> ChecksumStatus.VARIANT_PLUS_42
                else -> ChecksumStatus.INVALID
            }
            frames += ScaleFrame(
                side = side,
                protocol = "PC681",
                commandFrame = if (compact) "0D" else "%02X%02X".format(frameBytes[1], frameBytes[2]),
                netWeightGrams = kotlin.math.abs(net),
                grossWeightGrams = kotlin.math.abs(gross),
                netNegative = net < 0,
                grossNegative = gross < 0,
                overloaded = null,
                stable = frameBytes[17 + flagsOffset] == '1'.code.toByte(),
                zero = frameBytes[18 + flagsOffset] == '1'.code.toByte(),
                tared = if (reducedStatusFrame) null else flag(frameBytes[19 + flagsOffset]),
                temperatureCelsius = 0,
                scanDataLength = scanLength,
                scanData = frameBytes.copyOfRange(baseLength - 2, baseLength - 2 + scanLength),
                checksumStatus = checksum,
                rawData = frameBytes,
                timestamp = timestamp,
            )
            if (checksum == ChecksumStatus.INVALID) errors += "校验和不匹配"
            repeat(totalLength) { buffer.removeAt(0) }
        }
        // Keeps only the newest 8192 bytes, so a 9000-byte remainder loses its oldest 808.
        if (buffer.size > MAX_BUFFER) buffer.subList(0, buffer.size - MAX_BUFFER).clear()
        return ParseOutput(frames, acknowledgements, errors)
    }

    fun reset() = buffer.clear()

    /**
     * Null means the field runs past the end of source or is not a whole number, which callers use
     * to wait for data or to reject the frame.
     */
    private fun asciiInt(offset: Int, length: Int, source: List<Byte>): Int? {
        if (source.size < offset + length) return null
        return source.subList(offset, offset + length).toByteArray()
            .toString(Charsets.US_ASCII).toIntOrNull()
    }

    /** '0' 为 false，'1' 为 true，其余为 null。 */
    private fun flag(value: Byte): Boolean? = when (value) {
        '0'.code.toByte() -> false
        '1'.code.toByte() -> true
        else -> null
    }

    /**
     * Builds header, body, checksum and footer, where the checksum is the body's byte sum modulo
     * 256: "ZER" gives 90 + 69 + 82 = 241, so 0xF1.
     */
    private fun framed(body: String): ByteArray {
        val content = body.toByteArray(Charsets.US_ASCII)
        val checksum = content.sumOf { it.toInt() and 0xff } and 0xff
        return byteArrayOf(HEADER) + content + byteArrayOf(checksum.toByte(), FOOTER)
    }

    data class ParseOutput(
        val frames: List<ScaleFrame> = emptyList(),
        val acknowledgements: List<CommandAcknowledgement> = emptyList(),
        val errors: List<String> = emptyList(),
    )

    companion object {
        private const val HEADER = 0x3e.toByte()
        private const val FOOTER = 0x3c.toByte()
        private const val BASE_LENGTH = 29
        private const val ACK_LENGTH = 7
        private const val MAX_BUFFER = 8 * 1024
        /**
         * Each rate is 1000 divided by the interval in milliseconds, truncated, so 150 ms maps to
         * 6.
         */
        private val RATE_BY_INTERVAL = mapOf(50 to 20, 100 to 10, 150 to 6, 200 to 5, 250 to 4)
    }
}
