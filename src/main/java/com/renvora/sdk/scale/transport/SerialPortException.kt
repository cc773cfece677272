/*
 * Exception that carries a string error code alongside its message.
 */
package com.renvora.sdk.scale.transport

internal class SerialPortException(
    val errorCode: String,
    message: String
) : Exception(message)
