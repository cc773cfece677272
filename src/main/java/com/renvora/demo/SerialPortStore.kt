/*
 * Saves one serial device path per PortTarget in private shared preferences, and builds a
 * candidate port list from /dev scans plus the SDK's default paths.
 */
package com.renvora.demo

import android.content.Context
import com.renvora.sdk.scale.model.SerialConfig
import java.io.File

class SerialPortStore(context: Context) {
    private val prefs = context.getSharedPreferences("serial_ports", Context.MODE_PRIVATE)

    /**
     * A blank stored string reads as null, the same as an unset key.
     */
    fun get(target: PortTarget): String? = prefs.getString(target.name, null)?.takeIf { it.isNotBlank() }

    /**
     * A null path removes the key, and apply writes asynchronously.
     */
    fun set(target: PortTarget, path: String?) {
        prefs.edit().also { editor ->
            if (path == null) editor.remove(target.name) else editor.putString(target.name, path)
        }.apply()
    }

    companion object {
        fun availablePorts(): List<String> {
            // An unreadable /dev or any thrown exception yields an empty scan.
            val fromDevice = runCatching {
                File("/dev").listFiles()
                    ?.mapNotNull { file ->
                        file.name.takeIf { it.matches(Regex("""ttyS\d+""")) }?.let { "/dev/$it" }
                    }
                    .orEmpty()
            }.getOrDefault(emptyList())
            // Paths are sorted by ttyS number, so ttyS10 follows ttyS2, and non-numeric paths sort
            // last.
            return (fromDevice + listOf(SerialConfig.right().path, SerialConfig.left().path, SerialConfig.upperLed().path))
                .distinct()
                .sortedBy { it.removePrefix("/dev/ttyS").toIntOrNull() ?: Int.MAX_VALUE }
        }
    }
}
