/*
 * Pings the trimmed target and writes one result line into pingOut, showing "…" until c.ping
 * returns or throws.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.StarlinkController

internal suspend fun pingAndReport(
    c: StarlinkController,
    pingOut: MutableState<String>,
    pingTarget: MutableState<String>
) {
    pingOut.value = "…"
    pingOut.value = try {
        val (rtt, loss) = c.ping(pingTarget.value.trim())
        // A negative rtt is reported as no reply. Loss is a fraction, so rtt 23.456 and loss 0.25
        // give "23.5 ms · perte 25 %".
        if (rtt < 0) "Aucune réponse" else "%.1f ms · perte %.0f %%".format(rtt, loss * 100)
    } catch (e: Exception) {
        "✗ ${e.message}"
    }
}
