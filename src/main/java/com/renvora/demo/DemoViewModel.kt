/*
 * Runs a demo screen for two serial scales and two LED strips through one RenvoRaSdk
 * instance, and publishes everything as a single DemoUiState flow plus a stream of one-off
 * messages. On creation it restores the saved port paths, subscribes to each scale client's state,
 * frames and errors and to scanner data, and then opens the ports on the IO dispatcher. Incoming
 * data becomes log items that go into a locked buffer, and a timer loop moves them into the UI
 * state in batches. Commands, LED actions and the four-step validation run on IO coroutines and
 * write their results back into the same state.
 */
package com.renvora.demo

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvora.sdk.RenvoRaSdk
import com.renvora.sdk.scale.model.CommandExecutionStatus
import com.renvora.sdk.scale.model.ScaleColor
import com.renvora.sdk.scale.model.ScaleCommand
import com.renvora.sdk.scale.model.ScaleConnectionStatus
import com.renvora.sdk.scale.model.ScaleSide
import com.renvora.sdk.scale.model.SerialConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Kept so that resetValidation can cancel a validation run that is still in progress.
     */
    private var validationJob: Job? = null
    /**
     * Kept so that a new auto colour loop can cancel one that has not yet seen autoColor cleared.
     */
    private var autoColorJob: Job? = null
    internal val sdk = RenvoRaSdk()
    private val portStore = SerialPortStore(application)
    /**
     * Seeded with the default items so the validation list shows all four steps before any run.
     */
    internal val _ui = MutableStateFlow(DemoUiState(validationItems = defaultValidationItems()))
    val ui: StateFlow<DemoUiState> = _ui
    /**
     * With a full buffer, tryEmit returns false and the message is dropped instead of suspending
     * the caller.
     */
    internal val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages
    /**
     * pendingLogs is filled from collector and IO coroutines and drained by the flush loop, so
     * every access goes through logLock; logId gives each item a unique, increasing id across
     * threads.
     */
    internal val logId = AtomicLong(); internal val pendingLogs = ArrayList<LogItem>(); internal val logLock = Object()

    init { collectScale(ScaleSide.RIGHT); collectScale(ScaleSide.LEFT)
        viewModelScope.launch { sdk.scanner.scanData.collect(ScanDataCollector(this@DemoViewModel)) }
        // Periodically moves buffered log lines into the UI state
        viewModelScope.launch { while (true) { delay(_ui.value.logFlushMs.toLong().coerceIn(200, 2000)); flushPendingLogs() } }
        // A null path means nothing is saved for that target; scaleConfig then falls back to the
        // side's default config.
        val right = portStore.get(PortTarget.RIGHT_SCALE); val left = portStore.get(PortTarget.LEFT_SCALE); val upper = portStore.get(PortTarget.UPPER_LED); val lower = portStore.get(PortTarget.LOWER_LED)
        _ui.update { it.copy(portOptions = SerialPortStore.availablePorts(), rightPortChoice = right, leftPortChoice = left, upperLedPortChoice = upper, lowerLedPortChoice = lower) }
        // LED ports are assigned first, then the right and left scales are opened; the serial
        // calls run on IO to stay off the main thread.
        viewModelScope.launch(Dispatchers.IO) { sdk.leds.setUpperPort(upper); sdk.leds.setLowerPort(lower); sdk.openRight(scaleConfig(ScaleSide.RIGHT, right)); sdk.openLeft(scaleConfig(ScaleSide.LEFT, left)) }
    }
    /**
     * Persists the path and shows the choice at once, then applies it on IO through SavePort.kt's
     * savePort, which reopens a scale (null means its default port) or sets an LED port.
     */
    fun savePort(target: PortTarget, path: String?) { portStore.set(target, path); _ui.update { when (target) { PortTarget.RIGHT_SCALE -> it.copy(rightPortChoice = path); PortTarget.LEFT_SCALE -> it.copy(leftPortChoice = path); PortTarget.UPPER_LED -> it.copy(upperLedPortChoice = path); PortTarget.LOWER_LED -> it.copy(lowerLedPortChoice = path) } }; viewModelScope.launch(Dispatchers.IO) { savePort(target, this@DemoViewModel, path) } }
    /**
     * For example, RIGHT with "/dev/ttyS3" gives SerialConfig.right() with path replaced,
     * while RIGHT with null gives SerialConfig.right() unchanged.
     */
    internal fun scaleConfig(side: ScaleSide, path: String?): SerialConfig = (if (side == ScaleSide.RIGHT) SerialConfig.right() else SerialConfig.left()).let { cfg -> path?.let { cfg.copy(path = it) } ?: cfg }
    /**
     * Starts the collectors of one side: connection state and frames update the side's UI, and raw
     * serial events become log items.
     */
    private fun collectScale(side: ScaleSide) { val client = client(side)
        viewModelScope.launch { collectConnectionState(client, this@DemoViewModel, side) }
        viewModelScope.launch { collectFrames(client, this@DemoViewModel, side) }
        viewModelScope.launch { collectRawEvents(client, this@DemoViewModel) }
    }

    fun selectPage(page: DemoPage) { _ui.update { it.copy(page = page) } }
    /**
     * commandAcknowledged is true only for an ACKNOWLEDGED status. The result message is also emitted
     * with the side name in front.
     */
    fun executeScale(side: ScaleSide, command: ScaleCommand) {
        Log.i("ScaleClick", "$side ${command::class.simpleName}"); viewModelScope.launch(Dispatchers.IO) { val result = client(side).execute(command); Log.i("ScaleCommand", "$side ${result.status} ${result.code} ${result.message}"); updateScale(side) { it.copy(commandText = result.message, commandAcknowledged = result.status == CommandExecutionStatus.ACKNOWLEDGED) }; _messages.tryEmit("${sideName(side)}：${result.message}") }
    }
    /**
     * The requested interval is stored before the command runs, so the UI shows it even if the
     * scale rejects it.
     */
    fun setFrequency(side: ScaleSide, intervalMs: Int) { _ui.update { state -> if (side == ScaleSide.RIGHT) state.copy(right = state.right.copy(frequency = intervalMs)) else state.copy(left = state.left.copy(frequency = intervalMs)) }; executeScale(side, ScaleCommand.SetFrequency(intervalMs)) }
    fun setUpperBrightness(value: Int) { _ui.update { it.copy(upperBrightness = value) } }
    fun setLowerBrightness(value: Int) { _ui.update { it.copy(lowerBrightness = value) } }
    /**
     * Clearing autoColor ends the cycling loop at its next check. Brightness values are read at
     * send time.
     */
    fun setLedColor(color: ScaleColor) { _ui.update { it.copy(autoColor = false) }; viewModelScope.launch(Dispatchers.IO) { val result = sdk.leds.setBothColors(color, _ui.value.upperBrightness, _ui.value.lowerBrightness); _messages.tryEmit(result.message.ifEmpty { if (result.ok) "灯带命令已发送" else result.code }) } }
    /**
     * An empty result message is replaced by a fixed text on success or by the result code on
     * failure.
     */
    fun turnOffLeds() { _ui.update { it.copy(autoColor = false) }; viewModelScope.launch(Dispatchers.IO) { val result = sdk.leds.turnOff(); _messages.tryEmit(result.message.ifEmpty { if (result.ok) "灯带关闭命令已发送" else result.code }) } }
    // Cycles red, green and blue until auto color is switched off
    fun toggleAutoColor() { if (_ui.value.autoColor) { _ui.update { it.copy(autoColor = false) }; turnOffLeds(); return }; _ui.update { it.copy(autoColor = true) }; autoColorJob?.cancel(); autoColorJob = viewModelScope.launch(Dispatchers.IO) { val colors = listOf(ScaleColor.RED, ScaleColor.GREEN, ScaleColor.BLUE); var index = 0; while (_ui.value.autoColor) { sdk.leds.setBothColors(colors[index], _ui.value.upperBrightness, _ui.value.lowerBrightness); index = (index + 1) % colors.size; delay(1400) } } }
    /**
     * While paused, new raw events are dropped instead of held.
     */
    fun pauseLogs() { _ui.update { it.copy(logPaused = !it.logPaused) } }
    /**
     * For example, 5000 is stored as 2000 and 50 as 200, the same range the flush loop enforces.
     */
    fun setLogFlushMs(intervalMs: Int) { _ui.update { it.copy(logFlushMs = intervalMs.coerceIn(200, 2000)) } }
    /**
     * The pending buffer is cleared too; otherwise the next flush would bring back lines logged
     * just before clearing.
     */
    fun clearLogs() { synchronized(logLock) { pendingLogs.clear() }; _ui.update { it.copy(logs = emptyList()) } }
    /**
     * Cancelling the job runs the finally block in startValidation, which also sets
     * validationRunning to false.
     */
    fun resetValidation() { validationJob?.cancel(); _ui.update { it.copy(validationRunning = false, validationItems = defaultValidationItems()) } }
    /**
     * Steps run in list order, each marked RUNNING and then given its result. Steps are chosen by
     * exact name, and any unmatched name fails. The stability step checks a single snapshot of
     * both scales.
     */
    fun startValidation() { if (_ui.value.validationRunning) return; resetValidation(); validationJob = viewModelScope.launch(Dispatchers.IO) { _ui.update { it.copy(validationRunning = true) }; try { defaultValidationItems().forEachIndexed { index, item -> setValidationStatus(index, ValidationStatus.RUNNING); val result = when (item.name) { "左侧秤盘数据" -> waitForScaleData(ScaleSide.LEFT); "右侧秤盘数据" -> waitForScaleData(ScaleSide.RIGHT); "双灯带" -> runLedValidation(); "通讯稳定性" -> if (hasRecentData(_ui.value.right) && hasRecentData(_ui.value.left)) ValidationStatus.PASSED else ValidationStatus.FAILED; else -> ValidationStatus.FAILED }; setValidationStatus(index, result) } } finally { _ui.update { it.copy(validationRunning = false) } } } }

    /**
     * Checks up to five times, one second apart. Data that arrives 2.5 s in is seen on the third
     * check; no data fails after about 5 s.
     */
    private suspend fun waitForScaleData(side: ScaleSide): ValidationStatus { repeat(5) { val scale = if (side == ScaleSide.RIGHT) _ui.value.right else _ui.value.left; if (hasRecentData(scale)) return ValidationStatus.PASSED; delay(1000) }; return ValidationStatus.FAILED }
    /**
     * Shows each colour for 2 s. Any failed send turns the LEDs off and fails the step. Success
     * returns MANUAL, since the code does not check the visible result.
     */
    private suspend fun runLedValidation(): ValidationStatus { listOf(ScaleColor.RED, ScaleColor.GREEN, ScaleColor.BLUE).forEach { color -> val result = sdk.leds.setBothColors(color, _ui.value.upperBrightness, _ui.value.lowerBrightness); if (!result.ok) { sdk.leds.turnOff(); return ValidationStatus.FAILED }; delay(2000) }; sdk.leds.turnOff(); return ValidationStatus.MANUAL }
    /**
     * Only the item at index changes, and it is stamped with the current time.
     */
    private fun setValidationStatus(index: Int, status: ValidationStatus) { _ui.update { state -> val items = state.validationItems.mapIndexed { itemIndex, item -> if (itemIndex == index) item.copy(status = status, time = currentTime()) else item }; state.copy(validationItems = items) } }
    /**
     * frameCount counts frames since start, so a scale that once received data still passes while
     * its status is OPEN or RECEIVING. STALE fails.
     */
    private fun hasRecentData(scale: ScaleUiState) = scale.frameCount > 0 && (scale.status == ScaleConnectionStatus.RECEIVING || scale.status == ScaleConnectionStatus.OPEN)

    /**
     * _ui.update may rerun transform if another update wins the race, so transform must have no
     * side effects.
     */
    internal fun updateScale(side: ScaleSide, transform: (ScaleUiState) -> ScaleUiState) { _ui.update { state -> if (side == ScaleSide.RIGHT) state.copy(right = transform(state.right)) else state.copy(left = transform(state.left)) } }
    private fun client(side: ScaleSide) = if (side == ScaleSide.RIGHT) sdk.rightScale else sdk.leftScale
    private fun sideName(side: ScaleSide) = if (side == ScaleSide.RIGHT) "右侧秤盘" else "左侧秤盘"
    internal fun sourceName(side: ScaleSide) = "来源：${sideName(side)}数据帧"
    /**
     * A new formatter is built on each call, using the device's time zone.
     */
    internal fun currentTime() = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    internal fun statusText(status: ScaleConnectionStatus) = when (status) { ScaleConnectionStatus.DISCONNECTED -> "未连接"; ScaleConnectionStatus.CONNECTING -> "连接中"; ScaleConnectionStatus.OPEN -> "已打开，等待数据"; ScaleConnectionStatus.RECEIVING -> "已连接"; ScaleConnectionStatus.STALE -> "数据超时"; ScaleConnectionStatus.ERROR -> "连接错误" }
    /**
     * Releases the SDK; viewModelScope's coroutines are cancelled by the framework.
     */
    override fun onCleared() { sdk.release(); super.onCleared() }

    // ===== Log buffering =====

    private fun flushPendingLogs() { val batch = synchronized(logLock) { if (pendingLogs.isEmpty()) return; pendingLogs.toList().also { pendingLogs.clear() } }; _ui.update { it.copy(logs = (it.logs + batch).takeLast(MAX_LOGS)) } }

    companion object {
        /**
         * Upper bound on log items kept in the UI state.
         */
        private const val MAX_LOGS = 500
        /**
         * startValidation matches these names literally and runs them in this order, so renaming
         * one without changing its match makes that step fail.
         */
        private fun defaultValidationItems() = listOf(
            ValidationItem("右侧秤盘数据", "检查连接、原始重量、校验与状态"),
            ValidationItem("左侧秤盘数据", "检查连接、原始重量、校验与状态"),
            ValidationItem("双灯带", "红、绿、蓝各 2 秒，结束后关闭，需要人工确认"),
            ValidationItem("通讯稳定性", "检查双秤持续接收与错误恢复")
        )
    }
}
