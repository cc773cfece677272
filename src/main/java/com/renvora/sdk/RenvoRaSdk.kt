/*
 * Creates a left and a right scale client, a scanner controller and an LED controller bound to the
 * right scale, and forwards every frame collected from either scale into the scanner on a
 * background scope. Opening a scale is refused after release. Release runs at most once. It closes
 * the LEDs, then both scales, and then cancels the scope, which stops the frame forwarding.
 */
package com.renvora.sdk

import com.renvora.sdk.common.SdkResult
import com.renvora.sdk.led.LedController
import com.renvora.sdk.scale.ScaleClient
import com.renvora.sdk.scale.model.ScaleConnectionState
import com.renvora.sdk.scale.model.ScaleSide
import com.renvora.sdk.scale.model.SerialConfig
import com.renvora.sdk.scanner.ScannerController

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 统一 SDK 门面。
 *
 * 电子秤、扫码枪、LED 均使用独立控制器。
 */
class RenvoRaSdk {

    /** 右秤客户端。 */
    val rightScale: ScaleClient = ScaleClient(ScaleSide.RIGHT)

    /** 左秤客户端。 */
    val leftScale: ScaleClient = ScaleClient(ScaleSide.LEFT)

    /** 扫码枪控制器。 */
    val scanner: ScannerController = ScannerController()

    /** 灯带控制器（挂载在右秤）。 */
    val leds: LedController = LedController(rightScale)

    /**
     * SupervisorJob keeps one failed collector from cancelling the other, and both run on the
     * Default dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** 释放标记，防止多次 release。 */
    private val released = AtomicBoolean(false)

    /**
     * Collection starts at construction, before either scale is opened.
     */
    init {
        // 把两侧秤客户端的帧汇入扫码枪。
        scope.launch {
            rightScale.frames.collect { frame -> scanner.accept(frame) }
        }
        scope.launch {
            leftScale.frames.collect { frame -> scanner.accept(frame) }
        }
    }

    /** 打开右秤。 */
    fun openRight(config: SerialConfig = SerialConfig.right()): SdkResult<ScaleConnectionState> {
        // After release this returns an SDK_RELEASED failure and does not reopen the scale.
        if (released.get()) return SdkResult.failure("SDK_RELEASED", "SDK 已释放")
        return rightScale.open(config)
    }

    /** 打开左秤。 */
    fun openLeft(config: SerialConfig = SerialConfig.left()): SdkResult<ScaleConnectionState> {
        if (released.get()) return SdkResult.failure("SDK_RELEASED", "SDK 已释放")
        return leftScale.open(config)
    }

    /** 关闭右秤。 */
    fun closeRight(): SdkResult<Unit> = rightScale.close()

    /** 关闭左秤。 */
    fun closeLeft(): SdkResult<Unit> = leftScale.close()

    /** 完全释放所有资源。 */
    fun release() {
        // compareAndSet lets only the first caller continue, so repeated or concurrent calls
        // return without closing anything again.
        if (!released.compareAndSet(false, true)) return
        leds.close()
        rightScale.close()
        leftScale.close()
        // Cancelling ends both frame-collecting coroutines.
        scope.cancel()
    }

    companion object {
        /** SDK 版本号。 */
        const val VERSION = "1.0.0"
    }
}
