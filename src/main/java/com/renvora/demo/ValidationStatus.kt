/*
 * The states a validation check can be in, with MANUAL alongside passed and failed.
 */
package com.renvora.demo

enum class ValidationStatus {
    NOT_RUN,
    RUNNING,
    PASSED,
    MANUAL,
    FAILED
}
