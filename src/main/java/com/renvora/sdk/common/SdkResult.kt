/*
 * Wraps each call outcome in one immutable value. A success always has the code OK, a failure
 * carries a code given by the caller, and the timestamp defaults to the creation time.
 */
package com.renvora.sdk.common

/**
 * 统一调用结果。
 *
 * @property ok 是否成功
 * @property code 结果码，成功为 "OK"
 * @property message 结果描述
 * @property data 可选的数据载荷
 * @property timestamp 结果产生的时间戳
 */
data class SdkResult<T>(
    val ok: Boolean,
    val code: String,
    val message: String,
    val data: T? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    companion object {
        /** 成功。 */
        fun <T> success(data: T? = null, message: String = ""): SdkResult<T> =
            SdkResult(ok = true, code = "OK", message = message, data = data)

        /** 失败。 */
        fun <T> failure(code: String, message: String): SdkResult<T> =
            SdkResult(ok = false, code = code, message = message)
    }
}
