package com.renvora.demo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.renvora.StandInBoard
import com.renvora.eventually
import com.renvora.idle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity's screen, pressed the way a user presses it, on the stand-in board. */
@RunWith(RobolectricTestRunner::class)
class ScaleDemoAppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val board = StandInBoard

    private fun awaitText(text: String, substring: Boolean = false, seconds: Int = 10) =
        eventually("screen shows $text", seconds) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks the [index]th node with [text] (right before left, ports in PortTarget order) through
     * its click action, since a snackbar may lie over it on the small test screen.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performSemanticsAction(SemanticsActions.OnClick)

    /** Runs [action] and waits until the board prints [line]. */
    private fun boardPrints(line: String, action: () -> Unit) {
        val from = board.output.size
        action()
        board.awaitOutput(line, from)
    }

    @Test
    fun scalePageShowsBothScalesAndSendsTheirCommands() {
        board.set("right weight 1250")
        board.set("left weight 830")
        awaitText("1.250 kg")
        awaitText("0.830 kg")
        awaitText("状态：已连接")

        boardPrints("right <- TAR") { click("去皮") }
        awaitText("皮重：1250 g")
        awaitText("命令：设备已确认执行成功（已确认）")
        awaitText("右侧秤盘：设备已确认执行成功")
        boardPrints("right <- ZER") { click("置零") }
        awaitText("皮重：0 g")

        compose.onAllNodes(hasSetTextAction())[0].performTextInput("25")
        boardPrints("right <- ICAL0025") { click("标定") }
        click("标定", 1)
        awaitText("命令：标定重量范围为 1～9999kg（未确认）")

        boardPrints("right <- FASTSET:{FRQ=10}") { click("100ms") }
        awaitText("频率：100 ms")
        awaitText("协议：PC681 · 100ms")
        boardPrints("right <- FASTSET:{FRQ=20}") { click("50ms") }

        board.set("right weight 0")
        boardPrints("right <- ZER") { click("置零") }
    }

    @Test
    fun ledAndPortControlsReachTheBoard() {
        val setProgress = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
        compose.onAllNodes(setProgress)[0].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(42f) }
        compose.onAllNodes(setProgress)[1].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        awaitText("上方亮度 42")
        awaitText("下方亮度 30")
        awaitText("状态：已连接")

        boardPrints("right <- RGB1030") { click("红") }
        board.awaitOutput("upper LED <- YF_BrightnessR:42;G:00;B:00;On:00;Off:00_END")

        click(board.lowerPath, 3)
        awaitText("下方灯带串口已保存：${board.lowerPath}，下次发送生效", seconds = 15)
        boardPrints("lower LED <- RGB3030") { click("绿") }
        boardPrints("upper LED <- YF_All_Led_Stop_END") { click("关灯") }

        boardPrints("upper LED <- YF_BrightnessR:00;G:42;B:00;On:00;Off:00_END") { click("自动变色") }
        boardPrints("upper LED <- YF_All_Led_Stop_END") { click("自动变色") }
    }

    @Test
    fun rawLogAndValidationPages() {
        click("原始日志")
        awaitText(" 右侧 RX 3E 0A 0D", substring = true)
        click("暂停")
        click("清空")
        click("2000ms")
        compose.onNodeWithText("2000ms").assertIsSelected()
        idle(2500)
        assertEquals(0, compose.onAllNodesWithText(" RX ", substring = true).fetchSemanticsNodes().size)
        click("继续")
        awaitText(" 右侧 RX 3E 0A 0D", substring = true)

        click("验证")
        click("开始验证")
        awaitText("验证中")
        awaitText("通过 · ", substring = true)
        click("重置")
        awaitText("开始验证")
        eventually("every item reset") { compose.onAllNodesWithText("未运行 · --").fetchSemanticsNodes().size == 4 }
    }
}
