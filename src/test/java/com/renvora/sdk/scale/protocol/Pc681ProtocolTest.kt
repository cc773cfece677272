package com.renvora.sdk.scale.protocol

import com.renvora.sdk.scale.model.ChecksumStatus
import com.renvora.sdk.scale.model.ScaleColor
import com.renvora.sdk.scale.model.ScaleCommand
import com.renvora.sdk.scale.model.ScaleSide
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class Pc681ProtocolTest {
    private val protocol = Pc681Protocol()

    /**
     * A frame in the layout that append reads: header, line breaks ("\n\r", or "\r" alone in a
     * compact frame), net and gross weight in seven digits, stable, zero and tare flags, five
     * status bytes, the scan length in two digits, the scan data, the checksum (the sum of the
     * bytes between header and checksum, plus [delta]) and the footer.
     */
    private fun frame(net: String, gross: String, flags: String, scan: String = "", delta: Int = 0, breaks: String = "\n\r"): ByteArray {
        val body = "$breaks$net$gross${flags}00000${"%02d".format(scan.length)}$scan".toByteArray(Charsets.US_ASCII)
        return byteArrayOf(0x3e) + body + byteArrayOf(((body.sumOf { it.toInt() and 0xff } + delta) and 0xff).toByte(), 0x3c)
    }

    private fun ascii(text: String) = text.toByteArray(Charsets.US_ASCII)

    @Test
    fun frameSplitAcrossReadsGivesWeightTareStableAndScanData() {
        val bytes = frame("0001000", "0001250", "101", "6901234567890")
        assertEquals(0, protocol.append(bytes.copyOf(20), ScaleSide.LEFT).frames.size)
        val frame = protocol.append(bytes.copyOfRange(20, bytes.size), ScaleSide.LEFT).frames.single()
        assertEquals(ScaleSide.LEFT, frame.side)
        assertEquals(1000, frame.weightGrams)
        assertEquals(1250, frame.grossWeightGrams)
        assertEquals(250, frame.tareWeightGrams)
        assertEquals(listOf(true, false, true), listOf(frame.stable, frame.zero, frame.tared))
        assertEquals(ChecksumStatus.STANDARD, frame.checksumStatus)
        assertEquals(13, frame.scanDataLength)
        assertEquals("6901234567890", frame.getScanDataString())
        assertArrayEquals(bytes, frame.rawData)
    }

    @Test
    fun checksumVariantsBadChecksumsNegativeWeightsJunkAndCompactFrames() {
        val variant = protocol.append(ascii("xx") + frame("-000500", "-000500", "010", delta = 3), ScaleSide.RIGHT)
        assertEquals(ChecksumStatus.VARIANT_PLUS_3, variant.frames.single().checksumStatus)
        assertEquals(-500, variant.frames.single().weightGrams)
        assertEquals(true, variant.frames.single().zero)

        val invalid = protocol.append(frame("0000100", "0000100", "100", delta = 7), ScaleSide.RIGHT)
        assertEquals(ChecksumStatus.INVALID, invalid.frames.single().checksumStatus)
        assertEquals(listOf("校验和不匹配"), invalid.errors)

        val compact = protocol.append(frame("0000042", "0000050", "110", "AB", breaks = "\r"), ScaleSide.RIGHT).frames.single()
        assertEquals("0D", compact.commandFrame)
        assertEquals(listOf(42, 50), listOf(compact.weightGrams, compact.grossWeightGrams))
        assertEquals(listOf(true, true, false), listOf(compact.stable, compact.zero, compact.tared))
        assertEquals("AB", compact.getScanDataString())
        val split = frame("0000042", "0000050", "110", "AB", breaks = "\r")
        assertEquals(listOf<String>(), protocol.append(split.copyOf(20), ScaleSide.RIGHT).errors)
        assertEquals(42, protocol.append(split.copyOfRange(20, split.size), ScaleSide.RIGHT).frames.single().weightGrams)

        val badWeight = protocol.append(frame("00x0100", "0000100", "100"), ScaleSide.RIGHT)
        assertEquals(listOf("重量字段不是七位十进制数"), badWeight.errors)
        assertEquals(0, badWeight.frames.size)
    }

    @Test
    fun acknowledgementsInBothOrders() {
        val forward = protocol.append(ascii(">EZE0x<"), ScaleSide.RIGHT).acknowledgements.single()
        assertEquals(listOf(true, "0"), listOf(forward.success, forward.code))
        val reverse = protocol.append(ascii("<ETA1x>"), ScaleSide.LEFT).acknowledgements.single()
        assertEquals(listOf(false, "1", ScaleSide.LEFT), listOf(reverse.success, reverse.code, reverse.side))
        assertArrayEquals(ascii("<ETA1x>"), reverse.rawData)
    }

    @Test
    fun encodesCommandsAndRefusesValuesOutsideTheirRanges() {
        assertArrayEquals(ascii(">ZER") + byteArrayOf(0xF1.toByte(), 0x3c), protocol.encode(ScaleCommand.Zero))
        assertArrayEquals(ascii(">TAR") + byteArrayOf(0xE7.toByte(), 0x3c), protocol.encode(ScaleCommand.Tare))
        assertEquals(">ICAL0025", String(protocol.encode(ScaleCommand.Calibrate(25)), Charsets.ISO_8859_1).dropLast(2))
        assertEquals(">RGB1007", String(protocol.encode(ScaleCommand.SetColor(ScaleColor.RED, 7)), Charsets.ISO_8859_1).dropLast(2))
        assertArrayEquals(ascii("FASTSET:{FRQ=6}"), protocol.encode(ScaleCommand.SetFrequency(150)))
        listOf(ScaleCommand.SetFrequency(120), ScaleCommand.Calibrate(0), ScaleCommand.Calibrate(10000), ScaleCommand.SetColor(ScaleColor.BLUE, 101))
            .forEach { command -> assertThrows(IllegalArgumentException::class.java) { protocol.encode(command) } }
    }
}
