/*
 * Controls the session recorder and its CSV export. Recording state and the row count come from
 * the ctl.recorder flows, so the state label, the button text and the export button follow the
 * recorder rather than any local state. The single button calls stop or start depending on the
 * current flag. Export hands shareIntent() to the Compose LocalContext to start an activity.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Enregistreur : une ligne CSV par lecture de l'antenne, exportable. */
@Composable
fun RecorderScreen() {
    val ctl = LocalCtl.current
    val ctx = LocalContext.current
    val recording by ctl.recorder.recording.collectAsStateWithLifecycle()
    val rows by ctl.recorder.rows.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Panel("Enregistreur de session") {
            Text(
                "À chaque lecture de l'antenne, ajoute une ligne : heure, débits, latence, pertes, obstruction et cause de coupure.",
                style = MaterialTheme.typography.bodySmall, color = Muted,
            )
            KV("État", if (recording) "Enregistrement en cours" else "Arrêté", if (recording) Green else Muted)
            KV("Lignes enregistrées", rows.toString())
            // The choice uses the last collected value, so a click that lands between a change and
            // recomposition acts on the state that is shown.
            Button({ if (recording) ctl.recorder.stop() else ctl.recorder.start() }, Modifier.fillMaxWidth()) {
                Text(if (recording) "Arrêter l'enregistrement" else "Démarrer l'enregistrement")
            }
            // Export stays disabled until at least one row exists; ToolsScreensTest finds a
            // chooser wrapping a send intent whose stream is the session CSV.
            OutlinedButton({ ctx.startActivity(ctl.recorder.shareIntent()) }, Modifier.fillMaxWidth(), enabled = rows > 0) {
                Text("Exporter le CSV")
            }
        }
    }
}
