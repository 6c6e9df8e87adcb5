/*
 * Plots the latency of each live point as one Amber series in ms; reading State.value makes the
 * panel recompose when the list changes.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.mivilin.starlinkdev.LivePoint

internal class LatencyChartPanel(
    private val live: State<List<LivePoint>>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val pts = live.value
        Chart(
            listOf(pts.map { it.latency } to Amber),
            unit = "ms",
        )
    }
}
