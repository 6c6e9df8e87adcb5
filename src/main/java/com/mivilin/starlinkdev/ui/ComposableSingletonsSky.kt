package com.mivilin.starlinkdev.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mivilin.starlinkdev.model.Location
import com.mivilin.starlinkdev.model.ObstructionMap
import kotlinx.coroutines.launch

/**
 * Each lambda is built once here and passed as button content, so recompositions reuse the same
 * instance.
 */
object ComposableSingletonsSky {
    @JvmField
    val lambda1: @Composable RowScope.() -> Unit = { Text("Calculer depuis la position du terminal") }

    @JvmField
    val lambda2: @Composable RowScope.() -> Unit = { Text("Récupérer la position du terminal") }

    @JvmField
    val lambda3: @Composable RowScope.() -> Unit = { Text("Voir sur une carte") }

    @JvmField
    val lambda4: @Composable ColumnScope.() -> Unit = {
        val ctl = localCtl.current
        val ctx = LocalContext.current
        val status = ctl.status.collectAsStateWithLifecycle().value
        val scope = rememberCoroutineScope()
        val map = remember { mutableStateOf<ObstructionMap?>(null) }
        val mapErr = remember { mutableStateOf<String?>(null) }
        val gps = remember { mutableStateOf<Location?>(null) }
        val gpsErr = remember { mutableStateOf<String?>(null) }
        val loading = remember { mutableStateOf(false) }

        // Fetches the obstruction map, keeping the loading flag and error message up to date.
        suspend fun loadMap() {
            // The loading flag drops after either outcome, so the refresh button comes back even
            // after a failure. A failed load keeps any earlier map on screen beside the error.
            loading.value = true
            try {
                map.value = ctl.obstructionMap()
                // The error is cleared only on success.
                mapErr.value = null
            } catch (e: Exception) {
                mapErr.value = e.message
            }
            loading.value = false
        }

        LaunchedEffect(Unit) {
            loadMap()
        }
        Panel(title = "Carte d'obstruction") {
            // The spinner appears above an existing map rather than replacing it.
            if (loading.value) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("Chargement de la carte…")
            }
            mapErr.value?.let { u ->
                Text("Indisponible ($u)", color = amber, style = MaterialTheme.typography.bodySmall)
                FilledTonalButton(onClick = {
                    map.value = null
                    mapErr.value = null
                }, modifier = Modifier.fillMaxWidth()) { Text("Réessayer") }
            }
            map.value?.let { m ->
                ObstructionMapView(m, modifier = Modifier.fillMaxWidth().aspectRatio(1.2f)).also {
                    // The azimuth is rounded to whole degrees, e.g. 181.6 shows as "182°".
                    if (m.uplinkAzimuth != null) Legend(dotColor = blue, lineColor = blue, text = "Orienté plein nord · flèche : sens de l'antenne (azimut %.0f°)".format(m.uplinkAzimuth))
                    else Legend(dotColor = gray, lineColor = amber, text = "azimut non encore calibré — reflète l'orientation de l'antenne le jour où elle a été alignée ; l'appli officielle peut l'aligner correctement.")
                    Legend(dotColor = gray, lineColor = gray, text = "rose = zone libre du ciel · trous = points bloqués (arbres, toit…). Utile pour vérifier une installation.")
                    // Disabled while loading so two fetches never overlap.
                    FilledTonalButton(onClick = {
                        scope.launch {
                            loadMap()
                        }
                    }, enabled = !loading.value, modifier = Modifier.wrapContentWidth().align(Alignment.CenterHorizontally)) { Text("Actualiser") }
                }
            }
            mapErr.value ?: Hint(text = "config.pb indisponible sur ce modèle (l'appli officielle montre la même chose).")
        }
        if (status != null) {
            Panel(title = "Pointage de l'antenne") { AnimatedHeading(status) }
            Panel(title = "GPS et position") {
                // An inhibited GPS wins over any validity flag. A null satellite count shows as 0,
                // and an unknown validity shows "—".
                KV(key = "État GPS", `val` = if (status.gpsInhibited == true) "désactivé" else if (status.gpsValid == true) "${status.gpsSats ?: 0} satellites" else if (status.gpsValid == false) "pas de fix" else "—")
                Button(onClick = {
                    scope.launch {
                        // On failure the last good location stays displayed beside the error.
                        try {
                            gps.value = ctl.location()
                            gpsErr.value = null
                        } catch (e: Exception) {
                            gpsErr.value = e.message
                        }
                    }
                }, modifier = Modifier.fillMaxWidth(), content = lambda2)
                gps.value?.let {
                    // Six decimals is about 0.11 m of latitude (1e-6° × ~111 km).
                    KV(key = "Latitude", `val` = "%.6f".format(it.lat))
                    KV(key = "Longitude", `val` = "%.6f".format(it.lon))
                    KV(key = "Altitude", `val` = "%.0f m".format(it.alt))
                    // The source is lowercased with underscores turned into spaces, e.g. "A_B"
                    // becomes "a b".
                    it.source?.let { s -> KV(key = "Source", `val` = s.lowercase().replace('_', ' ')) }
                    it.sigmaM?.let { s -> KV(key = "Précision", `val` = "± %.1f m".format(s)) }
                    // The q= part puts a labelled pin at the point. Coordinates go in via
                    // Double.toString, so they always use a decimal point, whatever the locale.
                    OutlinedButton(onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${it.lat},${it.lon}?q=${it.lat},${it.lon}(Antenne)"))) }, modifier = Modifier.fillMaxWidth(), content = lambda3)
                }
                gpsErr.value?.let { Text("$it\nSur beaucoup de terminaux, l'accès à la position doit d'abord être activé dans l'application officielle Starlink.", color = amber, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
