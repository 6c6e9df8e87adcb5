package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivilin.starlinkdev.R

/** Connected Devices — who's on the LAN. */
@Composable
fun NetworkScreen() = NeedsConnection { ui ->
    Caveat(stringResource(R.string.device_caveat))
    Spacer(Modifier.size(4.dp))
    // The count prefers the device's own client count, then the listed clients, then 0, so it can
    // differ from the rows shown below.
    Text(stringResource(R.string.n_clients, ui.device.clientCount ?: ui.dish?.clients?.size ?: 0), style = MaterialTheme.typography.labelMedium)
    Spacer(Modifier.size(8.dp))
    // An absent dish or client list is treated as empty and shows the no-clients text.
    val clients = ui.dish?.clients.orEmpty()
    if (clients.isEmpty()) {
        Text(stringResource(R.string.no_clients), style = MaterialTheme.typography.bodyMedium)
    } else {
        clients.forEach { c ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                val nm = c.name
                Column(Modifier.weight(1f)) {
                    // Falls back to the IP address, then a dash, so a row is never blank when the
                    // name is missing.
                    Text(nm?.hostname ?: c.ipAddress ?: "—", style = MaterialTheme.typography.bodyLarge)
                    // Empty string keeps the second line's height even when no MAC is known.
                    Text(nm?.macAddress ?: "", style = MaterialTheme.typography.bodySmall)
                }
                Text(c.ipAddress ?: "", style = MaterialTheme.typography.bodySmall)
            }
            HorizontalDivider()
        }
    }
}
