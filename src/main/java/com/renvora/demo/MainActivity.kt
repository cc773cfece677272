/*
 * Activity that, on creation, sets its Compose content to ScaleDemoApp and does nothing else.
 */
package com.renvora.demo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ScaleDemoApp()
        }
    }
}
