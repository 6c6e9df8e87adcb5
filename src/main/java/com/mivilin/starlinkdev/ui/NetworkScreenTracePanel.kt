/*
 * Starts a traceroute through the controller and polls its status, showing the latest snapshot as
 * a state line and a hop table. The button's coroutine clears the old error and trace, calls
 * startTraceroute, then repeatedly fetches traceStatus into traceState, which the code below
 * renders on recomposition. An exception from starting or polling ends the loop and its message
 * goes to traceErrState.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.Trace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Traceroute panel: target host, start button, state line, hop list. */
class NetworkScreenTracePanel(
    private val traceTargetState: MutableState<String>,
    private val scope: CoroutineScope,
    private val controller: StarlinkController,
    private val traceErrState: MutableState<String?>,
    private val traceState: MutableState<Trace?>
) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        val traceTarget by traceTargetState
        OutlinedTextField(value = traceTarget, onValueChange = { traceTargetState.value = it }, label = { Text("Traceroute target") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            scope.launch {
                // Cleared first so a stale error or hop list from an earlier run is not shown
                // beside the new one.
                traceErrState.value = null
                traceState.value = null
                try {
                    // Unlike ping there is no default host, so the trimmed text is passed as is,
                    // even when empty.
                    controller.startTraceroute(traceTargetState.value.trim())
                    var polls = 0
                    while (polls < 40) {  // polled every 700 ms, ~28 s at most
                        delay(700)
                        // Each poll publishes its snapshot, so hops appear while the trace runs
                        // rather than only at the end.
                        val t: Trace = controller.traceStatus().also { traceState.value = it }
                        // A stopped trace still in the idle state is treated as not yet started,
                        // so polling continues until the 40-poll limit.
                        if (!t.running && t.state != "WIFI_TRACEROUTE_STATE_IDLE") break
                        polls++
                    }
                } catch (e: Exception) {
                    traceErrState.value = e.message
                }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Run traceroute") }
        traceErrState.value?.let { Text(it, color = Red, style = MaterialTheme.typography.bodySmall) }
        traceState.value?.let { t ->
            Text(t.state.removePrefix("WIFI_TRACEROUTE_STATE_").lowercase().replace('_', ' '), color = Muted, style = MaterialTheme.typography.labelMedium)
            t.hops.forEach { h ->
                val host = if (h.timeout) "*" else h.ip
                val rtts = h.rtt.joinToString(" ") { "%.1f ms".format(it) }
                Text(String.format("%2d  %-15s  %s", h.n, host, rtts), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
