package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivilin.starlinkdev.R

@Composable
fun SkyScreen() = NeedsConnection { ui ->
    Caveat(stringResource(R.string.sky_caveat))
    Spacer(Modifier.height(6.dp))
    // Keyed only on the satellite angles; changes to azimuth or tilt alone do not recompute it.
    val sv = remember(ui.satAz, ui.satEl) {
        // Missing values use fixed defaults, e.g. no data gives hypot(180, 5) ≈ 180°, which reads
        // as not visible.
        val azDiff = angDiff(ui.satAz ?: 180.0, ui.azimuth ?: 0.0)
        val elDiff = angDiff(ui.satEl ?: 45.0, ui.tilt   ?: 40.0)
        // Treats the azimuth and elevation offsets as flat axes, so this is an approximate
        // pointing error in degrees.
        Math.hypot(azDiff, elDiff)
    }
    MetricRow(stringResource(R.string.k_obstruction), pct(ui.obsFraction), valueColor = obsColor(ui.obsFraction))
    MetricRow(stringResource(R.string.k_sats), ui.satsUsed?.toString() ?: "—")
    MetricRow(stringResource(R.string.k_vis), ui.visible?.toString() ?: "—")
    // Visible means within 8° of where the dish points; the same threshold drives the colour
    // below.
    MetricRow(stringResource(R.string.k_svis),
        if (sv < 8) "${stringResource(R.string.yes)} (${sv.toInt()}°)" else "${stringResource(R.string.no)} (${sv.toInt()}°)",
        valueColor = if (sv < 8) Color(0xFF2E7D32) else Color(0xFFC62828))
    Spacer(Modifier.size(8.dp))
    StarlinkText(stringResource(R.string.browse), style = MaterialTheme.typography.labelLarge,
        color = Color(0xFF7CC4FF), modifier = Modifier.padding(top = 4.dp))
}

/** Smallest angular difference in degrees (wraps 0/360). */
private fun angDiff(a: Double, b: Double): Double {
    // Adding 540 keeps the left operand positive before %, giving a result in [-180, 180); e.g.
    // a=10, b=350 gives 20.
    var d = ((a - b + 540.0) % 360.0) - 180.0
    return d
}
