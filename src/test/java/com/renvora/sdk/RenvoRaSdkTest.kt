package com.renvora.sdk

import com.renvora.StandInBoard
import com.renvora.eventually
import com.renvora.sdk.scale.ScaleClient
import com.renvora.sdk.scale.model.CommandExecutionStatus
import com.renvora.sdk.scale.model.ScaleColor
import com.renvora.sdk.scale.model.ScaleCommand
import com.renvora.sdk.scale.model.ScaleConnectionStatus
import com.renvora.sdk.scale.model.ScaleFrame
import com.renvora.sdk.scale.model.ScaleSide
import com.renvora.sdk.scale.model.SerialConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK against the stand-in board's scales and LED strips. */
@RunWith(RobolectricTestRunner::class)
class RenvoRaSdkTest {
    private val board = StandInBoard
    private val sdk = RenvoRaSdk()

    @After fun release() = sdk.release()

    private fun ScaleClient.frame(match: (ScaleFrame) -> Boolean) = runBlocking { withTimeout(10_000) { frames.first(match) } }

    @Test
    fun opensBothScalesFeedsTheScannerAndRefusesToOpenAfterRelease() {
        board.set("right weight 1250")
        board.set("left weight 830")
        assertEquals("OK", sdk.openRight().code)
        assertTrue(sdk.openLeft().ok)
        sdk.rightScale.frame { it.signedGrossWeightGrams == 1250 }
        sdk.leftScale.frame { it.signedGrossWeightGrams == 830 }
        assertEquals(ScaleConnectionStatus.RECEIVING, sdk.leftScale.state.value.status)

        board.set("left scan 6901234567890")
        eventually("scan data") { sdk.scanner.scanData.value?.value == "6901234567890" }
        assertEquals(ScaleSide.LEFT, sdk.scanner.scanData.value?.source)

        sdk.release()
        assertEquals(ScaleConnectionStatus.DISCONNECTED, sdk.rightScale.state.value.status)
        val refused = sdk.openRight()
        assertEquals(listOf(false, "SDK_RELEASED", "SDK 已释放"), listOf(refused.ok, refused.code, refused.message))
    }

    @Test
    fun zeroTareCalibrateAndFrequencyAreSentAndAcknowledged() = runBlocking {
        val scale = sdk.rightScale
        sdk.openRight()
        board.set("right weight 0")
        assertEquals(CommandExecutionStatus.ACKNOWLEDGED, scale.execute(ScaleCommand.Zero).status)
        board.set("right weight 1250")
        assertEquals(CommandExecutionStatus.ACKNOWLEDGED, scale.execute(ScaleCommand.Tare).status)
        val tared = scale.frame { it.tared == true }
        assertEquals(listOf(0, 1250), listOf(tared.weightGrams, tared.tareWeightGrams))
        assertEquals(CommandExecutionStatus.ACKNOWLEDGED, scale.execute(ScaleCommand.Calibrate(25)).status)
        board.awaitOutput("right <- ICAL0025")

        val from = board.output.size
        assertEquals(CommandExecutionStatus.SENT, scale.execute(ScaleCommand.SetFrequency(100)).status)
        board.awaitOutput("right <- FASTSET:{FRQ=10}", from)
        scale.execute(ScaleCommand.SetFrequency(50))
        val refused = scale.execute(ScaleCommand.Calibrate(0))
        assertEquals(listOf(CommandExecutionStatus.ERROR, "COMMAND_UNSUPPORTED", "标定重量范围为 1～9999kg"), listOf(refused.status, refused.code, refused.message))

        board.set("right weight 0")
        assertEquals(CommandExecutionStatus.ACKNOWLEDGED, scale.execute(ScaleCommand.Zero).status)
        sdk.closeRight()
        assertEquals("SERIAL_NOT_CONNECTED", scale.execute(ScaleCommand.Tare).code)
    }

    @Test
    fun openFailuresCarryTheTransportErrorAndASilentPortTurnsStale() {
        val scale = ScaleClient(ScaleSide.RIGHT)
        mapOf(
            SerialConfig("/dev/ttyUSB0") to ("SERIAL_CONFIG_UNSUPPORTED" to "当前传输仅支持 /dev/ttyS* 板载串口"),
            SerialConfig("/dev/ttyS5", baudRate = 1234) to ("SERIAL_CONFIG_UNSUPPORTED" to "不支持的波特率：1234"),
        ).forEach { (config, expected) ->
            assertEquals(expected.first, scale.open(config).code)
            val state = scale.state.value
            assertEquals(listOf(ScaleConnectionStatus.ERROR, expected.first, expected.second), listOf(state.status, state.errorCode, state.message))
        }
        // The lower LED strip's port sends nothing, so the open scale hears no frame.
        assertEquals(ScaleConnectionStatus.OPEN, scale.open(SerialConfig(board.lowerPath)).data?.status)
        eventually("stale state") { scale.state.value.status == ScaleConnectionStatus.STALE }
        assertEquals("超过 2000ms 未收到有效帧", scale.state.value.message)
        scale.close()
    }

    @Test
    fun ledsTakeColoursOnBothStripsAndTurnOff() = runBlocking {
        sdk.leds.setLowerPort(board.lowerPath)
        var from = board.output.size
        assertTrue(sdk.leds.setBothColors(ScaleColor.GREEN, 7, 50).ok)
        board.awaitOutput("upper LED <- YF_BrightnessR:00;G:07;B:00;On:00;Off:00_END", from)
        board.awaitOutput("lower LED <- RGB3050", from)
        assertTrue(sdk.leds.turnOff().ok)
        board.awaitOutput("upper LED <- YF_All_Led_Stop_END", from)
        board.awaitOutput("lower LED <- RGB2000", from)
        assertEquals("LED_BRIGHTNESS_INVALID", sdk.leds.setBothColors(ScaleColor.RED, 100).code)

        // With no lower port, the lower strip's command goes through the right scale.
        sdk.leds.setLowerPort(null)
        sdk.openRight()
        from = board.output.size
        assertTrue(sdk.leds.setLowerColor(ScaleColor.RED, 100).ok)
        board.awaitOutput("right <- RGB1100", from)
    }
}
