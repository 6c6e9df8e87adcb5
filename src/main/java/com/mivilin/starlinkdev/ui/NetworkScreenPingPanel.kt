/*
 * Renders a ping test inside a Compose column: an editable host field, a button that runs the ping
 * in a coroutine, and a result line. The button calls controller.ping and formats its round-trip
 * and loss values into pingOutState, which the result line reads on recomposition. The caller owns
 * both state holders.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import com.mivilin.starlinkdev.StarlinkController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ping test panel: target host, ping button, result line. */
class NetworkScreenPingPanel(
    private val pingTargetState: MutableState<String>,
    private val scope: CoroutineScope,
    private val controller: StarlinkController,
    private val pingOutState: MutableState<String?>
) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        val pingTarget by pingTargetState
        OutlinedTextField(value = pingTarget, onValueChange = { pingTargetState.value = it }, label = { Text("Ping target") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            scope.launch {
                // Shown while ping suspends; the block below replaces it with the result or the
                // exception message.
                pingOutState.value = "Pinging…"
                runCatching {
                    // Blank or whitespace-only input falls back to a default host.
                    val target = pingTargetState.value.trim().ifBlank { "1.1.1.1" }
                    val (rtt, loss) = controller.ping(target)
                    // A negative rtt counts as no reply, and loss is a fraction scaled to percent.
                    // For example, rtt 23.456 and loss 0.25 give "rtt avg 23.5 ms, loss 25%".
                    pingOutState.value = if (rtt >= 0) "ping $target — rtt avg ${"%.1f".format(rtt)} ms, loss ${"%.0f".format(loss * 100)}%" else "✗ ping $target: no reply"
                }.onFailure { pingOutState.value = "✗ ${it.message}" }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Ping") }
        // A leading "✗" marks a failed ping
        pingOutState.value?.let { Text(it, color = if (it.startsWith("✗")) Red else Green) }
    }
}
