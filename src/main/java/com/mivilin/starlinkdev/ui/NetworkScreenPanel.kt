/*
 * Draws the Wi-Fi device section of a column as a composable lambda object: an optional error
 * notice, one tappable block per client, then a refresh button. All of its state comes in as
 * MutableState holders owned by the caller. Reading clients and clientsErr here makes the panel
 * recompose when refreshClients writes them. Tapping a block hands the client to RenameClientClick
 * together with renaming and newName. The button launches a reload in scope.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.WifiClientItem
import kotlinx.coroutines.CoroutineScope

internal class NetworkScreenPanel(
    private val clientsErr: MutableState<String?>,
    private val clients: MutableState<List<WifiClientItem>?>,
    private val renaming: MutableState<WifiClientItem?>,
    private val newName: MutableState<String>,
    private val scope: CoroutineScope,
    private val c: StarlinkController,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(panel: ColumnScope) {
        // The notice is drawn above the list, not instead of it, because refreshClients keeps the
        // old list when it fails, so both can show at once.
        clientsErr.value?.let {
            Text(
                "$it\nAstuce : sans routeur Starlink (mode bypass), cette liste n'existe pas.",
                style = MaterialTheme.typography.bodySmall,
                color = Amber,
            )
        }
        // A null list and an empty list both draw no rows, and the refresh button still follows.
        clients.value?.forEach { d ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(d) { RenameClientClick(d, renaming, newName) }),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(d.name, style = MaterialTheme.typography.titleSmall)
                    Text(d.iface, style = MaterialTheme.typography.bodySmall, color = Muted)
                }
                Text(
                    "${d.ip} · ${d.mac}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Muted,
                )
                Text(
                    buildString {
                        // Each optional reading is appended only when present. For example, signal
                        // -52.4, rx null and tx 120.0 give "-52 dBm · ↑ 120 Mb/s · …". With signal
                        // null the line starts with " · ".
                        d.signal?.let { append("%.0f dBm".format(it)) }
                        d.rxMbps?.let { append(" · ↓ %.0f Mb/s".format(it)) }
                        d.txMbps?.let { append(" · ↑ %.0f Mb/s".format(it)) }
                        append(" · ${fmtMb(d.downMb)} reçus · ${fmtMb(d.upMb)} envoyés")
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            HorizontalDivider(color = Surf2)
        }
        OutlinedButton(
            onClick = RefreshClientsClick(scope, c, clients, clientsErr),
            Modifier.fillMaxWidth(),
        ) { Text("Rafraîchir les appareils") }
    }
}
