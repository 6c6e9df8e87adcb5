/*
 * Shows the live dish dashboard. The body runs inside NeedsConnection, so it is composed only once
 * the connection is online. Status, history and router are collected as plain values, while the
 * live series is kept as a State object and handed to the two chart panels. Until the first status
 * arrives, only a waiting line is shown. After that, the summary panel, the charts and the dish
 * panel always appear, and the history and router panels appear only when those values are
 * non-null.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Tableau de bord : état, débits, latence et pertes en direct, puis les panneaux de détail. */
@Composable
fun DashboardScreen() = NeedsConnection {
    val ctl = LocalCtl.current
    val status by ctl.status.collectAsStateWithLifecycle()
    val history by ctl.history.collectAsStateWithLifecycle()
    val router by ctl.router.collectAsStateWithLifecycle()
    val live = ctl.live.collectAsStateWithLifecycle()
    // The delegated status cannot be smart-cast, so it is copied to a local before the null check.
    val s = status
    if (s == null) Text("Lecture de l'état de l'antenne…", color = Muted)
    else {
        Panel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(if (s.online) Green else Red)
                Spacer(Modifier.width(8.dp))
                Text(s.stateLabel, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            Row(Modifier.fillMaxWidth()) {
                Stat("Descendant", fmtMbps(s.downMbps), Cyan, Modifier.weight(1f), "Mb/s")
                Stat("Montant", fmtMbps(s.upMbps), Teal, Modifier.weight(1f), "Mb/s")
                Stat("Latence", "%.0f".format(s.latencyMs), Amber, Modifier.weight(1f), "ms")
                // dropRate is a fraction shown as a percentage: 0.062 reads "6.2" in red, while
                // exactly 0.05 stays green because the test is strictly greater.
                Stat("Pertes", "%.1f".format(s.dropRate * 100), if (s.dropRate > 0.05) Red else Green, Modifier.weight(1f), "%")
            }
            AlertsPanel(s)(this)
        }
        Panel("Débit en direct") { LiveChartsPanel(live)(this) }
        Panel("Latence en direct") { LatencyChartPanel(live)(this) }
        Panel("Antenne") { DishDetailsPanel(s)(this) }
        history?.let { Panel("Historique") { HistoryPanel(it)(this) } }
        router?.let { Panel("Routeur Wi-Fi") { RouterPanel(it)(this) } }
    }
}
