/*
 * One log row: id, time, channel, direction name and text.
 */
package com.renvora.demo

data class LogItem(
    val id: Long,
    val time: String,
    val channel: String,
    val direction: String,
    val text: String
)
