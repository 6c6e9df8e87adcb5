/*
 * Lets the user switch the local read-only JSON server on and off and shows its live state. The
 * switch position is a remembered copy of ctl.devApiEnabled. The state label, port, request count
 * and URL come from the devApi flows instead, so they report what the server actually does rather
 * than what the switch says.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** API locale : serveur JSON en lecture seule sur 127.0.0.1, pour les scripts du développeur. */
@Composable
fun DevApiScreen() {
    val ctl = LocalCtl.current
    // Seeded once when the screen enters composition; a later change to ctl.devApiEnabled made
    // elsewhere does not move the switch.
    var enabled by remember { mutableStateOf(ctl.devApiEnabled) }
    val running by ctl.devApi.running.collectAsStateWithLifecycle()
    val port by ctl.devApi.port.collectAsStateWithLifecycle()
    val requests by ctl.devApi.requests.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Panel("API locale (développeurs)") {
            Text(
                "Sert le dernier état de l'antenne et du routeur en JSON, uniquement sur cet appareil (127.0.0.1), en lecture seule.",
                style = MaterialTheme.typography.bodySmall, color = Muted,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Activer", Modifier.weight(1f))
                // Writes both the local copy, so the switch moves at once, and the controller
                // setting; "En écoute" appears only once running turns true.
                Switch(enabled, { enabled = it; ctl.devApiEnabled = it })
            }
            KV("État", if (running) "En écoute" else "Arrêtée", if (running) Green else Muted)
            // Port, counter and URL appear only while running; ToolsScreensTest reads the port
            // back from this row and then opens a socket to it.
            if (running) {
                KV("Port", port.toString())
                KV("Requêtes servies", requests.toString())
                Text("http://127.0.0.1:$port/status", color = Cyan, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
