/*
 * Holds one immutable snapshot of the demo's display state: right and left scale state, the
 * selected page, logs, the last scan, brightness levels, port choices and validation progress.
 * Every field has a default, so DemoUiState() gives a starting state with no port chosen.
 */
package com.renvora.demo

import com.renvora.sdk.scale.model.ScaleSide

/**
 * As a data class, changes are made with copy(...), which keeps every field not named.
 */
data class DemoUiState(
    val right: ScaleUiState = ScaleUiState(ScaleSide.RIGHT),
    val left: ScaleUiState = ScaleUiState(ScaleSide.LEFT),
    val page: DemoPage = DemoPage.SCALE,
    val logs: List<LogItem> = emptyList(),
    val logPaused: Boolean = false,
    val logFlushMs: Int = 500,
    val scanValue: String = "--",
    val scanMeta: String = "等待扫码",
    val upperBrightness: Int = 90,
    val lowerBrightness: Int = 100,
    val autoColor: Boolean = false,
    val portOptions: List<String> = emptyList(),
    val rightPortChoice: String? = null,
    val leftPortChoice: String? = null,
    val upperLedPortChoice: String? = null,
    val lowerLedPortChoice: String? = null,
    val validationRunning: Boolean = false,
    val validationItems: List<ValidationItem> = emptyList()
)
