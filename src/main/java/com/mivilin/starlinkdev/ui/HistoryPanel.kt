/*
 * Draws the downlink and latency charts from the history, then the total outage count and rows for
 * a few outages.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.mivilin.starlinkdev.model.History

/** Historique de la Dishy : débit, latence et journal des coupures. */
internal class HistoryPanel(
    private val h: History,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Chart(listOf(h.down to Cyan), unit = "Mb/s", height = 70.dp)
        Chart(listOf(h.latency to Amber), unit = "ms", height = 70.dp)
        KV("Coupures enregistrées", h.outages.size.toString())
        // Only the first three outages in list order get a row; the count above covers all of
        // them.
        h.outages.take(3).forEach { o ->
            val cause = o.cause.lowercase().replace('_', ' ')
            // Nanoseconds to seconds: 2_500_000_000 shows as 2.5 s.
            KV("· $cause", "%.1f s".format(o.durationNs / 1e9))
        }
    }
}
