/*
 * Shows a Compose screen that turns a DNS-over-HTTPS blocking VPN service on and off and displays
 * its live state. Running status, counters, the query log, errors and the imported-list size come
 * from ShieldState flows, so the screen redraws whenever the service publishes new values. The
 * chosen provider, custom domains and hosts URL are edited in local remembered state, and each is
 * written back to ShieldState only when the user acts. Starting the service first goes through
 * VpnService.prepare and, if needed, the system consent dialog. Hosts-list imports download off
 * the main thread, and their outcome is reported in importMsg.
 */
package com.mivilin.starlinkdev.ui

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mivilin.starlinkdev.shield.Blocklist
import com.mivilin.starlinkdev.shield.DohProvider
import com.mivilin.starlinkdev.shield.ShieldState
import com.mivilin.starlinkdev.shield.ShieldVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

@Composable
fun ShieldScreen() {
    val ctx = LocalContext.current
    // This runs on every recomposition, before any ShieldState flow or property below is read.
    ShieldState.init(ctx)
    // collectAsStateWithLifecycle only collects while the screen's lifecycle is at least STARTED,
    // so values catch up when the screen comes back to the foreground.
    val running by ShieldState.running.collectAsStateWithLifecycle()
    val queries by ShieldState.queries.collectAsStateWithLifecycle()
    val blocked by ShieldState.blocked.collectAsStateWithLifecycle()
    val failures by ShieldState.failures.collectAsStateWithLifecycle()
    val log by ShieldState.log.collectAsStateWithLifecycle()
    val error by ShieldState.error.collectAsStateWithLifecycle()
    val importedCount by ShieldState.importedCount.collectAsStateWithLifecycle()

    // remember seeds this from ShieldState only once, so a later change to ShieldState.provider
    // made elsewhere does not reach this copy.
    var provider by remember { mutableStateOf(ShieldState.provider) }
    var custom by remember { mutableStateOf(ShieldState.custom) }
    var hostsUrl by remember { mutableStateOf("https://raw.githubusercontent.com/StevenBlack/hosts/master/hosts") }
    var importMsg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Le système renvoie ici l'autorisation VPN de l'utilisateur, puis on démarre le service.
    val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) ctx.startService(Intent(ctx, ShieldVpnService::class.java))
    }

    // This branches on the collected running value, not on the Switch's requested state, so it
    // always flips whatever the service last reported.
    fun toggle() {
        if (running) {
            // Stopping is sent as a startService call carrying ACTION_STOP, so the service handles
            // its own shutdown.
            ctx.startService(Intent(ctx, ShieldVpnService::class.java).setAction(ShieldVpnService.ACTION_STOP))
        } else {
            // prepare returns null when VPN consent is already granted; otherwise its intent opens
            // the system dialog, and vpnLauncher starts the service only on RESULT_OK, so a
            // cancelled dialog leaves Shield off.
            val prepare = VpnService.prepare(ctx)
            if (prepare != null) vpnLauncher.launch(prepare) else ctx.startService(Intent(ctx, ShieldVpnService::class.java))
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Panel("Shield DNS") {
            Text(
                "Chiffre vos requêtes DNS (DNS-over-HTTPS) et bloque les domaines de publicité et de pistage, sur ce téléphone. Seul le DNS passe par Shield : le reste de votre trafic n'est ni capté ni modifié, et aucun serveur d'Orvane n'est impliqué. Il ne remplace pas un VPN : votre fournisseur voit toujours les adresses IP visitées.",
                color = Muted, style = MaterialTheme.typography.bodySmall,
            )

            // La bascule est en ligne avec son libellé, vert quand actif.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(if (running) Green else Muted)
                Spacer(Modifier.width(8.dp))
                Text(if (running) "Actif" else "Désactivé", Modifier.weight(1f))
                // The switch never holds its own state: checked follows running, so it moves only
                // once the service updates ShieldState.running.
                Switch(checked = running, onCheckedChange = { toggle() })
            }
            error?.let { Text(it, color = Red, style = MaterialTheme.typography.bodySmall) }
        }

        // ── Choix du résolveur DoH ──
        Panel("Résolveur chiffré") {
            DohProvider.values().forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both copies are set, the local one so the radio group redraws and the
                    // ShieldState one so the choice is kept.
                    RadioButton(selected = provider == p, onClick = { provider = p; ShieldState.provider = p })
                    Text(p.label)
                }
            }
            Text("Si le résolveur choisi ne répond pas, les deux autres prennent le relais.", color = Muted, style = MaterialTheme.typography.bodySmall)
        }

        // ── Statistiques ──
        Panel("Statistiques") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Stat("Requêtes", queries.toString(), modifier = Modifier.weight(1f))
                Stat("Bloquées", blocked.toString(), Amber, Modifier.weight(1f))
                Stat("Échecs", failures.toString(), if (failures > 0) Red else Green, Modifier.weight(1f))
            }
            // The queries > 0 guard avoids dividing by zero; for example, 3 blocked out of 12
            // queries gives 3 * 100.0 / 12 = 25.0 %.
            if (queries > 0) KV("Part bloquée", "%.1f %%".format(blocked * 100.0 / queries))
            TextButton(onClick = { ShieldState.resetStats() }) { Text("Remettre à zéro") }
        }

        // ── Blocage ──
        Panel("Listes de blocage") {
            KV("Liste intégrée", "${Blocklist.builtin.size} domaines")
            KV("Liste importée", "$importedCount domaines")
            OutlinedTextField(
                value = custom, onValueChange = { custom = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Domaines personnalisés") },
                minLines = 3,
            )
            Button(onClick = { ShieldState.custom = custom }, modifier = Modifier.fillMaxWidth()) { Text("Enregistrer") }

            OutlinedTextField(
                value = hostsUrl, onValueChange = { hostsUrl = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL de la liste") },
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = {
                    scope.launch {
                        importMsg = "Téléchargement…"
                        try {
                            // The download runs on Dispatchers.IO, and whatever saveImported
                            // returns becomes n, the count shown on success; use closes the
                            // response even when an exception is thrown.
                            val n = withContext(Dispatchers.IO) {
                                val req = Request.Builder().url(hostsUrl.trim()).build()
                                OkHttpClient().newCall(req).execute().use { resp ->
                                    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                                    // A missing body is passed as an empty string rather than
                                    // null.
                                    ShieldState.saveImported(resp.body?.string().orEmpty())
                                }
                            }
                            importMsg = "✓ $n domaines importés"
                        } catch (e: Exception) { importMsg = "✗ ${e.message}" }
                    }
                }) { Text("Importer") }
                OutlinedButton(onClick = { ShieldState.clearImported(); importMsg = "Liste importée supprimée" }) { Text("Supprimer") }
            }
            // The colour depends only on a leading ✗, so both the progress text and the success
            // text appear green.
            importMsg?.let { Text(it, color = if (it.startsWith("✗")) Red else Green, style = MaterialTheme.typography.bodySmall) }
        }

        // ── Journal des requêtes ──
        Panel("Dernières requêtes") {
            if (log.isEmpty()) Text("Aucune requête pour l'instant.", color = Muted, style = MaterialTheme.typography.bodySmall)
            // At most the first 40 entries are drawn, in the order ShieldState keeps them.
            log.take(40).forEach { e ->
                val mark = when { e.blocked -> "⛔"; e.ok -> "✓"; else -> "✗" }
                Text(
                    "$mark ${e.name}  ${e.ms} ms",
                    color = when { e.blocked -> Amber; e.ok -> Color.Unspecified; else -> Red },
                    fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
