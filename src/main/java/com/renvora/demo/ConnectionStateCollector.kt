/*
 * Copies each connection-state emission for one scale side into that side's UI state through
 * updateScale.
 */
package com.renvora.demo

import com.renvora.sdk.scale.model.ScaleConnectionState
import com.renvora.sdk.scale.model.ScaleSide
import kotlinx.coroutines.flow.FlowCollector

class ConnectionStateCollector(
    private val viewModel: DemoViewModel,
    private val side: ScaleSide
) : FlowCollector<ScaleConnectionState> {
    override suspend fun emit(connection: ScaleConnectionState) {
        viewModel.updateScale(side) {
            // An empty message falls back to the view model's text for the status; commandText
            // becomes "message (code)" only when errorCode is non-null, otherwise the previous
            // text is kept.
            it.copy(
                status = connection.status,
                statusText = connection.message.ifEmpty { viewModel.statusText(connection.status) },
                commandText = connection.errorCode?.let { code -> "${connection.message} ($code)" }
                    ?: it.commandText
            )
        }
    }
}
