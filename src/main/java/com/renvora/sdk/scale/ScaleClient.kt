/*
 * Manages one scale's serial link. open() replaces any earlier connection and starts two threads.
 * A reader thread passes received bytes to the protocol parser and publishes raw events, frames
 * and acknowledgements on shared flows. A watchdog marks the state STALE when frames stop
 * arriving. execute() runs commands one at a time under a mutex; for zero, tare and calibrate it
 * parks a channel in pendingAck that the reader thread fills. The active transport reference lets
 * the reader and watchdog of a replaced or closed connection see that they no longer own it and
 * stop acting.
 */
package com.renvora.sdk.scale

import com.renvora.sdk.common.SdkResult
import com.renvora.sdk.scale.model.CommandAcknowledgement
import com.renvora.sdk.scale.model.CommandExecutionStatus
import com.renvora.sdk.scale.model.CommandResult
import com.renvora.sdk.scale.model.RawSerialEvent
import com.renvora.sdk.scale.model.ScaleCommand
import com.renvora.sdk.scale.model.ScaleConnectionState
import com.renvora.sdk.scale.model.ScaleConnectionStatus
import com.renvora.sdk.scale.model.ScaleFrame
import com.renvora.sdk.scale.model.ScaleSide
import com.renvora.sdk.scale.model.SerialConfig
import com.renvora.sdk.scale.model.SerialDirection
import com.renvora.sdk.scale.protocol.Pc681Protocol
import com.renvora.sdk.scale.transport.BoardUartTransport
import com.renvora.sdk.scale.transport.SerialPortException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 单个秤的高层客户端。
 * 它维护一个串口连接、一个帧缓冲区、一个命令互斥锁和一个只服务当前秤的过期看门狗。
 */
class ScaleClient(val side: ScaleSide) {
    /**
     * Shared parser: open and close reset it, the reader thread appends to it, and execute encodes
     * with it.
     */
    private val parser = Pc681Protocol()
    private val commandMutex = Mutex()
    /**
     * Current transport, or null when closed; the reader and watchdog compare it by identity
     * against the transport they were started with.
     */
    private val active = AtomicReference<BoardUartTransport?>(null)
    /**
     * Holds at most one channel, because only execute sets it and execute runs under commandMutex.
     */
    private val pendingAck = AtomicReference<Channel<CommandAcknowledgement>?>(null)
    private var reader: ExecutorService? = null
    private var watchdog: ScheduledExecutorService? = null
    /**
     * Start time the watchdog falls back to before the first frame arrives.
     */
    private var openedAt = 0L

    private val _state = MutableStateFlow(
        ScaleConnectionState(side, ScaleConnectionStatus.DISCONNECTED)
    )
    val state: StateFlow<ScaleConnectionState> = _state

    /**
     * The reader uses tryEmit, which never blocks; when slow collectors fill these 64 slots,
     * further frames are dropped.
     */
    private val _frames = MutableSharedFlow<ScaleFrame>(extraBufferCapacity = 64)
    val frames: SharedFlow<ScaleFrame> = _frames

    private val _rawEvents = MutableSharedFlow<RawSerialEvent>(extraBufferCapacity = 256)
    val rawEvents: SharedFlow<RawSerialEvent> = _rawEvents

    private val _acknowledgements = MutableSharedFlow<CommandAcknowledgement>(extraBufferCapacity = 16)
    val acknowledgements: SharedFlow<CommandAcknowledgement> = _acknowledgements

    /**
     * 打开串口并开始持续读取。
     */
    @Synchronized
    fun open(config: SerialConfig): SdkResult<ScaleConnectionState> {
        // Releases the previous transport and threads first; the lock is re-entrant, so calling
        // the synchronized close here does not deadlock.
        close()
        _state.value = ScaleConnectionState(side, ScaleConnectionStatus.CONNECTING, config)
        return try {
            val transport = BoardUartTransport.open(config)
            active.set(transport)
            // Drops partial bytes left over from an earlier session so they cannot merge with new
            // data.
            synchronized(parser) { parser.reset() }
            openedAt = System.currentTimeMillis()
            reader = Executors.newSingleThreadExecutor().also { executor ->
                executor.execute { readLoop(transport) }
            }
            watchdog = Executors.newSingleThreadScheduledExecutor().also { executor ->
                executor.scheduleWithFixedDelay({ checkStale(transport) }, 500, 500, TimeUnit.MILLISECONDS)
            }
            updateState(ScaleConnectionStatus.OPEN, config)
            SdkResult.success(_state.value, "串口已打开，等待重量数据")
        } catch (error: SerialPortException) {
            failState(error.errorCode, error.message ?: "串口打开失败")
            SdkResult.failure(error.errorCode, error.message ?: "串口打开失败")
        } catch (error: Throwable) {
            failState("SERIAL_OPEN_FAILED", error.message ?: "串口打开失败")
            SdkResult.failure("SERIAL_OPEN_FAILED", error.message ?: "串口打开失败")
        }
    }

    /**
     * 关闭串口和内部线程；关闭后对象可再次用于重新连接和发送命令。
     */
    @Synchronized
    fun close(): SdkResult<Unit> {
        // Clearing active first makes the reader's loop condition and the watchdog's guard fail
        // for this transport.
        val transport = active.getAndSet(null)
        // Closing the channel makes a waiting receive in execute throw, and execute reports that
        // as SERIAL_WRITE_FAILED.
        pendingAck.getAndSet(null)?.close()
        runCatching { transport?.close() }
        // shutdownNow interrupts the reader thread and cancels the scheduled watchdog task.
        reader?.shutdownNow()
        watchdog?.shutdownNow()
        reader = null
        watchdog = null
        synchronized(parser) { parser.reset() }
        _state.value = ScaleConnectionState(side, ScaleConnectionStatus.DISCONNECTED)
        return SdkResult.success(message = "已关闭")
    }

    /**
     * 发送一条命令。
     * 置零、去皮和校准命令等待设备确认；其他命令只发送，不等待应答。
     */
    suspend fun execute(command: ScaleCommand): CommandResult = commandMutex.withLock {
        // Returns at once with an ERROR result when no connection is open, without writing
        // anything.
        val transport = active.get() ?: return CommandResult(
            side, CommandExecutionStatus.ERROR, "SERIAL_NOT_CONNECTED", "秤盘串口未连接"
        )
        val bytes = try {
            parser.encode(command)
        } catch (error: IllegalArgumentException) {
            return CommandResult(
                side, CommandExecutionStatus.ERROR, "COMMAND_UNSUPPORTED", error.message ?: "命令不受支持"
            )
        }
        val waitForAck = command is ScaleCommand.Zero || command is ScaleCommand.Tare || command is ScaleCommand.Calibrate
        // One slot: the reader's trySend keeps an acknowledgement that arrives before receive
        // waits.
        val ack = if (waitForAck) Channel<CommandAcknowledgement>(1) else null
        // Registered before the write so that a reply arriving right after the bytes go out has
        // somewhere to go.
        ack?.let { pendingAck.set(it) }
        try {
            transport.write(bytes)
            _rawEvents.tryEmit(RawSerialEvent(side, SerialDirection.TX, bytes, bytes.toHex()))
            if (ack == null) return CommandResult(
                side, CommandExecutionStatus.SENT, "OK", "命令已发送；该命令没有执行应答"
            )
            // Returns null after 2500 ms with no acknowledgement, which becomes a TIMEOUT result.
            val received = withTimeoutOrNull(COMMAND_TIMEOUT_MS) { ack.receive() }
            return when {
                received == null -> CommandResult(
                    side, CommandExecutionStatus.TIMEOUT, "COMMAND_TIMEOUT", "已发送，但等待设备应答超时"
                )
                received.success -> CommandResult(
                    side, CommandExecutionStatus.ACKNOWLEDGED, "OK", "设备已确认执行成功"
                )
                else -> CommandResult(
                    side, CommandExecutionStatus.FAILED, "COMMAND_REJECTED", "设备返回失败：${received.code}"
                )
            }
        } catch (error: TimeoutCancellationException) {
            return CommandResult(
                side, CommandExecutionStatus.TIMEOUT, "COMMAND_TIMEOUT", "等待设备应答超时"
            )
        } catch (error: CancellationException) {
            // A cancelled caller is not a write failure, so the cancellation propagates.
            throw error
        } catch (error: Throwable) {
            return CommandResult(
                side, CommandExecutionStatus.ERROR, "SERIAL_WRITE_FAILED", error.message ?: "命令发送失败"
            )
        } finally {
            // Runs on every exit path, so acknowledgements that arrive after a timeout reach only
            // the acknowledgements flow.
            pendingAck.set(null)
            ack?.close()
        }
    }

    private fun readLoop(transport: BoardUartTransport) {
        val buffer = ByteArray(512)
        try {
            // Stops once close or a new open replaces this transport, or once shutdownNow
            // interrupts the thread.
            while (active.get() === transport && !Thread.currentThread().isInterrupted) {
                val count = transport.read(buffer)
                if (count > 0 && active.get() === transport) {
                    val chunk = buffer.copyOf(count)
                    val now = System.currentTimeMillis()
                    _rawEvents.tryEmit(RawSerialEvent(side, SerialDirection.RX, chunk, chunk.toHex(), now))
                    // A chunk can yield zero, one or several frames and acknowledgements; partial
                    // bytes stay in the parser for the next read. The lock and second check keep a
                    // replaced reader's bytes out of a parser that close or open has reset.
                    val result = synchronized(parser) { if (active.get() === transport) parser.append(chunk, side, now) else Pc681Protocol.ParseOutput() }
                    result.frames.forEach { frame ->
                        _state.value = _state.value.copy(
                            status = ScaleConnectionStatus.RECEIVING,
                            lastFrameAt = now,
                            errorCode = null,
                            message = "",
                            timestamp = now
                        )
                        _frames.tryEmit(frame)
                    }
                    result.acknowledgements.forEach { ack ->
                        _acknowledgements.tryEmit(ack)
                        // Every acknowledgement is broadcast and also offered to the waiting
                        // command, whatever command it answers.
                        pendingAck.get()?.trySend(ack)
                    }
                }
            }
        } catch (error: Throwable) {
            // Errors raised after this transport was replaced or closed are ignored, so a newer
            // connection's state is not overwritten.
            if (active.get() === transport) {
                failState("SERIAL_READ_FAILED", error.message ?: "串口读取失败")
                runCatching { transport.close() }
                // compareAndSet leaves a transport installed by a newer open untouched.
                active.compareAndSet(transport, null)
            }
        }
    }

    private fun checkStale(transport: BoardUartTransport) {
        if (active.get() !== transport) return
        // Example: opened at 10000 with no frames yet, so the reference is 10000; a check at 12500
        // sees 2500 > 2000 and marks the state STALE.
        val reference = _state.value.lastFrameAt.takeIf { it > 0 } ?: openedAt
        // The status test keeps later ticks from rewriting a state that is already STALE.
        if (System.currentTimeMillis() - reference > STALE_TIMEOUT_MS && _state.value.status != ScaleConnectionStatus.STALE) {
            _state.value = _state.value.copy(
                status = ScaleConnectionStatus.STALE,
                message = "超过 ${STALE_TIMEOUT_MS}ms 未收到有效帧"
            )
        }
    }

    private fun updateState(status: ScaleConnectionStatus, config: SerialConfig) {
        _state.value = ScaleConnectionState(side, status, config)
    }

    private fun failState(code: String, message: String) {
        // copy keeps the config and lastFrameAt while switching to ERROR.
        _state.value = _state.value.copy(
            status = ScaleConnectionStatus.ERROR,
            errorCode = code,
            message = message
        )
    }

    /**
     * Masking with 0xFF turns a signed byte such as -1 into 255, so bytes 0x0A and 0xFF format as
     * "0A FF".
     */
    private fun ByteArray.toHex(): String = joinToString(separator = " ") { "%02X".format(it.toInt() and 0xFF) }

    companion object {
        /**
         * The ack wait allows 2500 ms, and the watchdog treats a 2000 ms gap without frames as
         * stale.
         */
        private const val COMMAND_TIMEOUT_MS = 2_500L
        private const val STALE_TIMEOUT_MS = 2_000L
    }
}
