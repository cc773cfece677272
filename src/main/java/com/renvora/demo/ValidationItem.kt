/*
 * One named validation check with detail text, a status that starts as NOT_RUN, and a placeholder
 * time.
 */
package com.renvora.demo

data class ValidationItem(
    val name: String,
    val detail: String,
    val status: ValidationStatus = ValidationStatus.NOT_RUN,
    val time: String = "--"
)
