/*
 * Builds the secondary screens reached from the "More" tab as Compose functions: a card menu, a
 * settings form, an event log, a list of community projects and a static about page. The menu does
 * not navigate by itself; it hands a route key to the `go` callback. The settings and log screens
 * share the controller from `LocalCtl.current`. The settings form edits local copies of the
 * controller fields and writes them back only when the save button is pressed, then reconnects.
 * The log reads the controller's event flow and can share it as plain text through an Android
 * chooser.
 */
package com.mivilin.starlinkdev.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Écrans secondaires accessibles depuis l'onglet « Plus » : réglages, journal
// d'événements, sources open source et À propos.

private val SOURCES = listOf(
    Source(
        "starlink-grpc-tools (contrib-alpha)", "Python",
        "https://github.com/contrib-alpha/starlink-grpc-tools",
        "La référence : statut, historique, alertes, exports InfluxDB / MQTT / SQLite / Prometheus. Module pip starlink-grpc-core.",
    ),
    Source(
        "starlink-python (contrib-bravo)", "Python", "https://github.com/contrib-bravo/starlink-python",
        "API simple synchrone et asynchrone, pensée pour Home Assistant.",
    ),
    Source(
        "starlink-tools (Quarkslab)", "Python", "https://github.com/quarkslab/starlink-tools",
        "Analyse du firmware et extraction des protos ; exemples gRPC du terminal.",
    ),
    Source(
        "@gibme/starlink", "TypeScript", "https://github.com/gibme-npm/starlink",
        "Clients locaux Dishy et routeur Wi-Fi, plus API REST Enterprise (comptes, lignes de service, télémétrie).",
    ),
    Source(
        "starlink-client (contrib-hotel)", "Multi-langages", "https://github.com/contrib-hotel/starlink-client",
        "Connexion au compte par cookie (15 jours, rafraîchissable), gRPC-web distant, redémarrage à distance.",
    ),
    Source(
        "go-starlink (contrib-charlie)", "Go", "https://github.com/contrib-charlie/go-starlink",
        "Client simple dont les protos viennent de la reflection de l'antenne.",
    ),
    Source(
        "netcheck / starlink (contrib-delta)", "Go", "https://github.com/contrib-delta/netcheck",
        "Reflection gRPC native : aucun fichier proto pré-généré à maintenir.",
    ),
    Source(
        "starlink-rs (contrib-echo)", "Rust", "https://github.com/contrib-echo/starlink-rs",
        "Client gRPC (Handle et Stream) avec reflection.",
    ),
    Source(
        "starlink-grpc-client (contrib-foxtrot)", "Rust",
        "https://github.com/contrib-foxtrot/starlink-grpc-client", "Client asynchrone typé pour Gen 3, flux de statut.",
    ),
    Source(
        "php-starlink-client (contrib-golf)", "PHP", "https://github.com/contrib-golf/php-starlink-client",
        "Statut, historique, carte d'obstruction, reboot, stow, mode veille.",
    ),
)

/**
 * Renders one clickable card per menu entry and passes that entry's route string unchanged to
 * `go`, which decides what each key opens.
 */
@Composable
fun MoreScreen(go: (String) -> Unit) {
    // Each Triple is route key, title and subtitle, in that order. The list order is the on-screen
    // order, and a new entry needs a route that the `go` callback handles.
    val items = listOf(
        Triple("account", "Compte Starlink", "Connexion à votre compte, lignes de service, facturation, pannes, tickets"),
        Triple("shield", "Shield DNS", "DNS chiffré (DoH) et filtrage des traqueurs sur ce téléphone"),
        Triple("lab", "Labo de recherche", "Capacités du schéma, explorateur d'appels, navigateur de types"),
        Triple("advanced", "Recherche avancée", "Diagnostics radio, GNSS, interfaces réseau, test de débit, scan RSSI, vue binaire"),
        Triple("recorder", "Enregistreur de session", "Enregistrement CSV du débit, de la latence et des coupures, exportable"),
        Triple("devapi", "API locale (développeurs)", "Expose l'état courant en JSON sur 127.0.0.1, pour vos propres scripts"),
        Triple("sources", "Sources open source", "Les projets de la communauté sur lesquels l'appli s'appuie"),
        Triple("events", "Journal", "Coupures, alertes, commandes envoyées"),
        Triple("settings", "Réglages", "Adresses, fréquence de lecture, notifications"),
        Triple("about", "À propos et sécurité", "Version, principes, ce que l'appli refuse de faire"),
    )
    // `padding` comes after `verticalScroll` in the chain, so the 16 dp inset sits inside the
    // scrolled content and scrolls with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Destructuring follows Triple's first, second and third components, so swapping fields in
        // `items` would swap route and title.
        items.forEach { (route, title, sub) ->
            Card(
                Modifier.fillMaxWidth().clickable { go(route) },
                colors = CardDefaults.cardColors(containerColor = Surf),
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(title, fontWeight = FontWeight.SemiBold, color = Cyan)
                    Text(sub, style = MaterialTheme.typography.bodySmall, color = Muted)
                }
            }
        }
    }
}

/**
 * Holds a local, editable copy of the controller settings. Only the save button writes them back,
 * except the background-monitor switch, which is wired separately.
 */
@Composable
fun SettingsScreen() {
    val ctl = LocalCtl.current
    // Each `remember` takes its initial value from the controller once, on first composition.
    // Later changes made to the controller elsewhere do not show here while the screen stays
    // composed.
    var dish by remember { mutableStateOf(ctl.dishHost) }
    var router by remember { mutableStateOf(ctl.routerHost) }
    var sec by remember { mutableFloatStateOf(ctl.refreshSec.toFloat()) }
    var notify by remember { mutableStateOf(ctl.notify) }
    // Every edit handler below resets this to false, so the check mark only shows when nothing has
    // changed since the last save.
    var saved by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Panel("Adresses") {
            OutlinedTextField(dish, { dish = it; saved = false }, label = { Text("Antenne Dishy") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(router, { router = it; saved = false }, label = { Text("Routeur") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Text("Ports essayés automatiquement : antenne 9200 (gRPC) puis 9201 (gRPC-web) ; routeur 9000 puis 9001.",
                style = MaterialTheme.typography.bodySmall, color = Muted)
        }
        Panel("Lecture") {
            // `toInt()` truncates, but because the slider snaps to whole values, 7f shows as "7 s"
            // with no rounding loss.
            Text("Rafraîchissement : ${sec.toInt()} s", color = Muted)
            // `steps = 28` adds 28 snap points between the two ends, giving 30 positions. On the
            // 1..30 range that is 1, 2, …, 30, so `sec` always holds a whole number of seconds.
            Slider(sec, { sec = it; saved = false }, valueRange = 1f..30f, steps = 28)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Notifications de coupure", modifier = Modifier.weight(1f))
                Switch(notify, { notify = it; saved = false })
            }
        }
        Panel("Surveillance en arrière-plan") {
            val ctx = LocalContext.current
            // This state is local to the panel and starts from `ctl.monitor`. It is not touched by
            // the save button below, so toggling takes effect on its own.
            val monitor = remember { mutableStateOf(ctl.monitor) }
            Text(
                "Garde la connexion à l'antenne ouverte et notifie coupures, alertes et obstructions, même écran éteint.",
                style = MaterialTheme.typography.bodySmall, color = Muted,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Activer", modifier = Modifier.weight(1f))
                // The `MonitorToggle` instance is remembered without keys, so it is built once
                // with the first `ctl`, `ctx` and `monitor`. It serves as the switch's change
                // callback, and the switch shows `monitor.value`.
                Switch(monitor.value, remember { MonitorToggle(ctl, ctx, monitor) })
            }
        }
        // Order matters in this handler: all fields are copied into the controller before
        // `connect` is called, so the reconnection starts after the new values are in place.
        Button(
            {
                ctl.dishHost = dish; ctl.routerHost = router
                // Stores the slider value as an Int, for example 12f becomes 12.
                ctl.refreshSec = sec.toInt(); ctl.notify = notify
                saved = true
                // Passes the controller's current `isDemo` flag back to `connect` rather than
                // choosing a mode here.
                ctl.connect(ctl.isDemo)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Enregistrer et reconnecter") }
        if (saved) Text("✓ Enregistré", color = Green)
        // Only calls `disconnect`. The local `dish` and `router` fields keep showing their old
        // text until the screen is recreated.
        OutlinedButton({ ctl.disconnect() }, modifier = Modifier.fillMaxWidth()) {
            Text("Se déconnecter et oublier les adresses")
        }
    }
}

/**
 * Shows the controller's event list, newest order as provided by the flow, coloured by level. It
 * also offers a plain-text export of the same lines.
 */
@Composable
fun EventsScreen() {
    val ctl = LocalCtl.current
    val ctx = LocalContext.current
    // `collectAsStateWithLifecycle` stops collecting while the lifecycle is below started and
    // recomposes on each new list.
    val events by ctl.events.collectAsStateWithLifecycle()
    // Remembered so the formatter is not rebuilt on every recomposition. The pattern has no year,
    // so an event at 14:05:09 on 3 March prints as "03/03 14:05:09".
    val fmt = remember { SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault()) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Builds one line per event in the same format as the on-screen list and joins them with
        // newlines. The button is disabled when the list is empty, so no empty text is shared.
        OutlinedButton({
            // Partage du journal comme texte.
            val text = events.joinToString("\n") { "${fmt.format(Date(it.time))}  ${it.text}" }
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // `createChooser` lets the user pick the receiving app each time, even if a default
            // handler exists for `text/plain`.
            ctx.startActivity(Intent.createChooser(intent, "Exporter le journal"))
        }, enabled = events.isNotEmpty()) { Text("Exporter") }
        if (events.isEmpty()) Text("Aucun événement pour le moment.", color = Muted)
        // Level 2 is drawn red, level 1 amber, and any other value uses the default text colour.
        events.forEach { ev ->
            Text(
                "${fmt.format(Date(ev.time))}  ${ev.text}",
                style = MaterialTheme.typography.bodySmall,
                color = when (ev.level) { 2 -> Red; 1 -> Amber; else -> Color.Unspecified },
            )
        }
    }
}

/**
 * Lists each entry of `SOURCES` as a panel with its language tag, description and a button that
 * opens its URL.
 */
@Composable
fun SourcesScreen() {
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Starlink Dev rassemble le travail de la communauté. Chaque projet ci-dessous a été consulté ; " +
                "aucun n'est affilié à SpaceX ni à Starlink.",
            style = MaterialTheme.typography.bodySmall, color = Muted,
        )
        SOURCES.forEach { s ->
            Panel(s.name) {
                Tag(s.lang, Teal)
                Text(s.what, style = MaterialTheme.typography.bodySmall)
                TextButton({
                    // `ACTION_VIEW` on the parsed URL hands the link to whatever app handles it,
                    // usually a browser. `startActivity` is called directly, without a chooser.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.url)))
                }) { Text("Ouvrir le projet") }
            }
        }
    }
}

/**
 * Static text only; it reads no controller state and has no actions.
 */
@Composable
fun AboutScreen() {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Panel("Starlink Dev 1.0.0") {
            Text(
                "Une fenêtre lisible sur le réseau Starlink.\nOrganisée en sept onglets : Accueil, Trafic, Radio (données série temporelles, bandes de qualité, instantanées), Réseau (LAN, sondes, canaux, historique DNS), Antenne (matériel, inclinomètres, SpaceX), Mesurer (balayage, journal des vitesses, débit hôte), Plus (journal et réglages).",
                style = MaterialTheme.typography.bodySmall, color = Muted,
            )
        }
        Panel("Comment ça marche") {
            Text(
                "L'antenne expose son API gRPC à « 192.168.100.1:9200 » sur votre Wi-Fi maison. L'appli s'y connecte, " +
                    "lit l'état et envoie des commandes. Tout reste sur votre réseau : aucun service tiers, aucune " +
                    "extension à installer.",
                style = MaterialTheme.typography.bodySmall, color = Muted,
            )
        }
        Panel("Ce que l'appli refuse de faire") {
            Text(
                "Elle ne modifie jamais la configuration de l'antenne, ne sauvegarde jamais vos identifiants lors " +
                    "d'une connexion au compte, et ne contourne ni ne force rien. Le débridage du firmware (DPI, signal, " +
                    "IP publiques, etc.) existe dans plusieurs logiciels : on cite les projets, sans les reproduire, et " +
                    "surtout pas avec un compte réel.",
                style = MaterialTheme.typography.bodySmall, color = Muted,
            )
        }
    }
}
