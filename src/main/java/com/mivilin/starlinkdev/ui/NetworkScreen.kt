/*
 * Shows the connected-devices screen inside NeedsConnection, with four panels for the LAN client
 * list, ping, traceroute and router firewall rules, plus a rename dialog. All state lives in
 * remembered holders. The holders are passed to the panel functions along with a shared coroutine
 * scope and the controller from LocalCtl. The client list is fetched on first composition and
 * again after each rename.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.mivilin.starlinkdev.model.Trace
import com.mivilin.starlinkdev.model.WifiClientItem
import kotlinx.coroutines.launch

/** Connected Devices — who's on the LAN. */
@Composable
fun NetworkScreen() = NeedsConnection {
    val ctl = LocalCtl.current
    val scope = rememberCoroutineScope()
    // Starts null and is filled through refreshClients, which receives this holder together with
    // clientsErr.
    val clients = remember { mutableStateOf<List<WifiClientItem>?>(null) }
    val clientsErr = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the rename dialog at the bottom, and every close path sets it back to
    // null.
    val renaming = remember { mutableStateOf<WifiClientItem?>(null) }
    val newName = remember { mutableStateOf("") }
    val pingTarget = remember { mutableStateOf("") }
    val pingOut = remember { mutableStateOf<String?>(null) }
    val traceTarget = remember { mutableStateOf("1.1.1.1") }
    val traceErr = remember { mutableStateOf<String?>(null) }
    val trace = remember { mutableStateOf<Trace?>(null) }
    val firewall = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { refreshClients(ctl, clients, clientsErr) }
    // Each panel builder is invoked with the Panel's receiver and works on the holders above.
    Panel("Appareils connectés") { NetworkScreenPanel(clientsErr, clients, renaming, newName, scope, ctl)(this) }
    Panel("Ping") { NetworkScreenPingPanel(pingTarget, scope, ctl, pingOut)(this) }
    Panel("Traceroute") { NetworkScreenTracePanel(traceTarget, scope, ctl, traceErr, trace)(this) }
    Panel("Pare-feu du routeur") {
        OutlinedButton({
            // An empty rule dump shows as "(aucune règle)", and any thrown error shows as ✗
            // followed by its message instead of escaping the coroutine.
            scope.launch { firewall.value = runCatching { ctl.firewall().ifEmpty { "(aucune règle)" } }.getOrElse { "✗ ${it.message}" } }
        }, Modifier.fillMaxWidth()) { Text("Lire les règles") }
        firewall.value?.let { Text(it, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }
    }
    renaming.value?.let { d ->
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text("Renommer ${d.name}") },
            text = { OutlinedTextField(newName.value, { newName.value = it }, label = { Text("Nouveau nom") }, singleLine = true) },
            confirmButton = {
                TextButton({
                    // Closing first hides the dialog at once while the rename runs in the
                    // coroutine.
                    renaming.value = null
                    // The name is trimmed, and the reload starts only after renameClient returns,
                    // so the list reflects the new name; if renameClient throws, the reload is
                    // skipped.
                    scope.launch { ctl.renameClient(d.mac, newName.value.trim()); refreshClients(ctl, clients, clientsErr) }
                }) { Text("Renommer") }
            },
            dismissButton = { TextButton({ renaming.value = null }) { Text("Annuler") } },
        )
    }
}
