/*
 * Builds an advanced diagnostics screen, shown through NeedsConnection, that stacks a speed test
 * run by the dish, an RSSI scan and themed extended-read panels. Each panel takes the controller
 * from LocalCtl and launches its calls on a composition-scoped coroutine scope. It keeps its busy
 * flag, error text and decoded node list in remembered state, so the UI recomposes as results
 * arrive. A StarlinkException becomes red error text, and the busy flags disable the buttons while
 * a request runs.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.mivilin.starlinkdev.net.StarlinkException
import com.mivilin.starlinkdev.proto.Node
import com.mivilin.starlinkdev.proto.bool
import com.mivilin.starlinkdev.proto.msg
import com.mivilin.starlinkdev.proto.toNodes
import com.mivilin.starlinkdev.research.ADVANCED_READS
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Écran AVANCÉ : test de débit depuis l'antenne, scan RSSI et lectures étendues par thème. */
@Composable
fun AdvancedScreen() = NeedsConnection {
    Column { SpeedTestPanel(); RssiScanPanel() }
    AdvancedReadsPanels()
}

/** Lectures étendues groupées par thème, avec la bascule vers la vue binaire. */
@Composable
private fun AdvancedReadsPanels() {
    val ctl = LocalCtl.current
    val scope = rememberCoroutineScope()
    // This one busy marker is handed to every theme's column, so all themes share it.
    val busy = remember { mutableStateOf<String?>(null) }
    // These maps, keyed by String, are shared by every theme panel; each value pairs a decoded
    // node list with an error text, and either may be null.
    val results = remember { mutableStateOf(mapOf<String, Pair<List<Node>?, String?>>()) }
    val raw = remember { mutableStateOf(mapOf<String, ByteArray>()) }
    // A single switch state is passed to every panel, so flipping it affects all themes at once.
    val hex = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Vue binaire", Modifier.weight(1f))
        Switch(hex.value, { hex.value = it })
    }
    ADVANCED_READS.forEach { (theme, reads) ->
        Panel(theme) { AdvancedReadsColumn(reads, busy, scope, ctl, results, raw, hex) }
    }
}

/** Test de débit EXÉCUTÉ DEPUIS L'ANTENNE, pas le nôtre. */
@Composable
private fun SpeedTestPanel() {
    val ctl = LocalCtl.current
    val scope = rememberCoroutineScope()
    var running by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var nodes by remember { mutableStateOf<List<Node>?>(null) }

    Panel("Test de débit (depuis l'antenne)") {
        Text(
            "Déclenche un test de débit mené par l'antenne elle-même, puis lit " +
                "sa progression. Coupe brièvement le lissage du débit affiché " +
                "ailleurs pendant le test.",
            color = Muted, style = MaterialTheme.typography.bodySmall,
        )
        Button(
            onClick = {
                scope.launch {
                    // Clearing the previous run's error and nodes first keeps stale output from
                    // showing beside the new test.
                    running = true; err = null; nodes = null
                    try {
                        ctl.startSpeedTest(10)
                        // Poll du statut jusqu'à ce que running=false.
                        var guard = 0
                        delay(800)
                        // The first status read waits 800 ms after the start request, and each
                        // later poll waits another 800 ms.
                        var st = ctl.call("get_speedtest_status")
                        while (true) {
                            val m = st.msg("get_speedtest_status")
                            // The node list is replaced on every poll, so the panel shows live
                            // progress rather than only the final result.
                            nodes = m?.toNodes()
                            val status = m?.msg("status")
                            val isRunning = status?.bool("running")
                            // An early running=false is ignored until guard exceeds 2, so at least
                            // four status reads happen. A null status never ends the loop this
                            // way, so it runs until the cap of 20 reads, about 16 s of delays.
                            if (isRunning == false && guard > 2) break
                            guard++
                            if (guard >= 20) break
                            delay(800)
                            st = ctl.call("get_speedtest_status")
                        }
                    } catch (e: StarlinkException) { err = e.message }
                    // The busy flag is cleared after both success and a caught StarlinkException,
                    // which re-enables the button.
                    running = false
                }
            },
            enabled = !running,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (running) "Test en cours…" else "Lancer le test de débit") }
        err?.let { Text(it, color = Red, style = MaterialTheme.typography.bodySmall) }
        // A null list means nothing has been decoded yet, so nothing is shown. An empty list shows
        // a waiting message instead of an empty tree.
        nodes?.let { list ->
            if (list.isEmpty()) Text("En attente…", color = Muted) else NodeTree(list)
        }
    }
}

/**
 * Starts a scan by the dish, then reads its result once after a fixed wait, without polling.
 */
@Composable
private fun RssiScanPanel() {
    val ctl = LocalCtl.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var nodes by remember { mutableStateOf<List<Node>?>(null) }

    Panel("Scan RSSI de l'antenne") {
        Text(
            "Fait balayer à l'antenne son environnement radio puis lit le " +
                "résultat. Diagnostic non destructif.",
            color = Muted, style = MaterialTheme.typography.bodySmall,
        )
        Button(
            onClick = {
                scope.launch {
                    busy = true; err = null; nodes = null
                    try {
                        ctl.call("dish_activate_rssi_scan")
                        // The result is read after a single fixed 2500 ms pause rather than by
                        // polling for completion.
                        delay(2500)
                        val r = ctl.call("dish_get_rssi_scan_result")
                        // A missing result message leaves nodes null, so nothing is drawn; an
                        // empty message gives an empty list and shows "Résultat vide.".
                        nodes = r.msg("dish_get_rssi_scan_result")?.toNodes()
                    } catch (e: StarlinkException) { err = e.message }
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Balayage…" else "Lancer le scan RSSI") }
        err?.let { Text(it, color = Red, style = MaterialTheme.typography.bodySmall) }
        nodes?.let { list ->
            if (list.isEmpty()) Text("Résultat vide.", color = Muted) else NodeTree(list)
        }
    }
}
