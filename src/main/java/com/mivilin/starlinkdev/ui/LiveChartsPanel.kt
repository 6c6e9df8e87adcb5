/*
 * Reads the live point list from State, so the panel recomposes when it changes, then charts two
 * series in Mb/s and adds a legend row under them.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.mivilin.starlinkdev.LivePoint

/** Graphique live du débit descendant et montant. */
internal class LiveChartsPanel(
    private val live: State<List<LivePoint>>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val pts = live.value
        // Both series map the same list, so they have the same length and line up index by index.
        Chart(
            series = listOf(
                pts.map { it.down } to Cyan,
                pts.map { it.up } to Teal,
            ),
            unit = "Mb/s",
        )
        // Legend labels and colours must match the series order and colours given to Chart above.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Tag("● descendant", Cyan)
            Tag("● montant", Teal)
        }
    }
}
