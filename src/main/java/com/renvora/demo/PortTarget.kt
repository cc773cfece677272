/*
 * Four device roles; SerialPortStore keys each saved port path by the constant's name.
 */
package com.renvora.demo

enum class PortTarget {
    RIGHT_SCALE,
    LEFT_SCALE,
    UPPER_LED,
    LOWER_LED
}
