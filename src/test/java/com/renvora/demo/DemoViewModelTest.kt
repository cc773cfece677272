package com.renvora.demo

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.renvora.StandInBoard
import com.renvora.eventually
import com.renvora.idle
import com.renvora.sdk.scale.model.ScaleCommand
import com.renvora.sdk.scale.model.ScaleConnectionStatus
import com.renvora.sdk.scale.model.ScaleSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DemoViewModel as the app creates it, on the stand-in board's ports. */
@RunWith(RobolectricTestRunner::class)
class DemoViewModelTest {
    private val board = StandInBoard
    private var store = ViewModelStore()

    private fun start() = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(ApplicationProvider.getApplicationContext<Application>()))[DemoViewModel::class.java]

    @After fun clear() = store.clear()

    @Test
    fun framesGiveTheScaleTextsAndTheScanValue() {
        board.set("left weight 830")
        board.set("left stable 0")
        val viewModel = start()
        eventually("left weight") { viewModel.ui.value.left.weightText == "0.830" }
        val left = viewModel.ui.value.left
        assertEquals(listOf("0 g", "已连接", "不稳定", "PC681 · 50ms", "0℃ · 校验有效"), listOf(left.tareText, left.statusText, left.stableText, left.protocolText, left.temperatureText))
        assertTrue(left.frameCount > 0)
        board.set("left stable 1")

        board.set("right scan 6901234567890")
        eventually("scan value") { viewModel.ui.value.scanValue == "6901234567890" }
        assertEquals("13 位 · 42 字节 · 来源：右侧秤盘数据帧", viewModel.ui.value.scanMeta)
    }

    @Test
    fun rawLogTakesEveryEventUnlessPausedAndClears() {
        val viewModel = start()
        eventually("RX log items") { viewModel.ui.value.logs.any { it.channel == "右侧" && it.direction == "RX" } }
        viewModel.executeScale(ScaleSide.LEFT, ScaleCommand.SetFrequency(50))
        eventually("TX log item") { viewModel.ui.value.logs.any { it.channel == "左侧" && it.direction == "TX" && it.text == "46 41 53 54 53 45 54 3A 7B 46 52 51 3D 32 30 7D" } }

        viewModel.pauseLogs()
        viewModel.clearLogs()
        // Two seconds of frames and flushes while paused leave the log empty.
        idle(2000)
        assertEquals(emptyList<LogItem>(), viewModel.ui.value.logs)
        viewModel.pauseLogs()
        eventually("log resumes") { viewModel.ui.value.logs.isNotEmpty() }

        viewModel.setLogFlushMs(5000)
        assertEquals(2000, viewModel.ui.value.logFlushMs)
    }

    @Test
    fun savedPortIsUsedAtOnceAndAfterARestart() {
        var viewModel = start()
        eventually("left on its default port") { viewModel.ui.value.left.statusText == "已连接" }
        assertTrue(viewModel.ui.value.portOptions.containsAll(listOf("/dev/ttyS4", "/dev/ttyS5", "/dev/ttyS7", board.lowerPath)))
        viewModel.savePort(PortTarget.LEFT_SCALE, "/dev/ttyS63")
        assertEquals("/dev/ttyS63", viewModel.ui.value.leftPortChoice)
        eventually("left on the saved port") { viewModel.sdk.leftScale.state.value.effectiveConfig?.path == "/dev/ttyS63" && viewModel.ui.value.left.status == ScaleConnectionStatus.ERROR }

        store.clear()
        store = ViewModelStore()
        viewModel = start()
        assertEquals("/dev/ttyS63", viewModel.ui.value.leftPortChoice)
        eventually("left on the saved port after the restart") { viewModel.sdk.leftScale.state.value.effectiveConfig?.path == "/dev/ttyS63" && viewModel.ui.value.left.status == ScaleConnectionStatus.ERROR }
        assertEquals(viewModel.sdk.leftScale.state.value.message, viewModel.ui.value.left.statusText)

        viewModel.savePort(PortTarget.LEFT_SCALE, null)
        eventually("left back on its default port") { viewModel.ui.value.left.statusText == "已连接" }
    }

    @Test
    fun validationRunsEveryCheckAndResets() {
        val viewModel = start()
        viewModel.startValidation()
        eventually("validation finished", 20) { !viewModel.ui.value.validationRunning && viewModel.ui.value.validationItems.none { it.status == ValidationStatus.NOT_RUN } }
        assertEquals(
            listOf(ValidationStatus.PASSED, ValidationStatus.PASSED, ValidationStatus.MANUAL, ValidationStatus.PASSED),
            viewModel.ui.value.validationItems.map { it.status },
        )
        viewModel.resetValidation()
        assertTrue(viewModel.ui.value.validationItems.all { it.status == ValidationStatus.NOT_RUN && it.time == "--" })
    }
}
