/*
 * Renders one DishStatus snapshot as panel rows: pointing angles with the error against the
 * desired axis, mast tilt, whether the signal is above the noise floor, and coloured tags for boot
 * steps. Content only reads the snapshot, so the panel shows whatever values that object held when
 * the class was built.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.mivilin.starlinkdev.model.DishStatus

import kotlin.math.abs

/**
 * Panel content rendering detailed dish status information.
 */
internal class DishStatusContent(
    private val s: DishStatus,
) {
    @Composable
    fun Content(panel: ColumnScope) {
        if (s.azimuth != null && s.elevation != null) {
            KV("Azimut", "%.1f°".format(s.azimuth))
            KV("Élévation", "%.1f°".format(s.elevation))
            if (s.desiredAz != null && s.desiredEl != null) {
                // The error is the larger of the two axis errors: azimuth goes through angDiff and
                // elevation is a plain difference. For example, errors of 2.0 and 4.5 give 4.5,
                // which is amber.
                val err = maxOf(
                    abs(angDiff(s.azimuth, s.desiredAz)),
                    abs(s.elevation - s.desiredEl),
                )
                KV(
                    "Écart avec l'axe souhaité",
                    "%.1f°".format(err),
                    valueColor = when {
                        // The branches are checked in order: above 8° is red, above 3° up to 8° is
                        // amber, and 3° or less is green.
                        err > 8 -> Red
                        err > 3 -> Amber
                        else -> Green
                    },
                )
            }
        } else {
            // If either angle is null, the whole pointing block, including the error row, is
            // skipped.
            Text("Pointage indisponible sur ce modèle.", color = Muted)
        }
        if (s.tilt != null) KV("Inclinaison du mât", "%.1f°".format(s.tilt))
        KV(
            "Signal au-dessus du bruit",
            if (s.snrAboveFloor) "oui" else "non",
            valueColor = if (s.snrAboveFloor) Green else Red,
        )
        if (s.snrLow) Tag("SNR durablement bas", Amber)
        if (s.ready.isNotEmpty()) {
            Text("Étapes de démarrage", color = Muted, style = MaterialTheme.typography.labelSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each ready entry is split into a step name and an ok flag, and becomes one tag
                // per step.
                s.ready.forEach { (name, ok) -> Tag(name, if (ok) Green else Red) }
            }
        }
    }
}
