/*
 * Builds the sky screen in Jetpack Compose, showing the obstruction map, antenna pointing and the
 * terminal's GPS position. The screen lambda takes the controller from LocalCtl, follows its
 * status flow and keeps its own remembered state for the map, the position, the loading flag and
 * the errors. A LaunchedEffect loads the map when the screen opens, and a button reads the
 * position on demand. loadMap changes the same kind of MutableState holders that the screen keeps.
 */
package com.mivilin.starlinkdev.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.Location
import com.mivilin.starlinkdev.model.ObstructionMap
import kotlinx.coroutines.launch

object SkyScreenContent {
    @JvmField
    val positionFromTerminalLabel: @Composable RowScope.() -> Unit = { Text("Calculer depuis la position du terminal") }

    @JvmField
    val readTerminalPositionLabel: @Composable RowScope.() -> Unit = { Text("Récupérer la position du terminal") }

    @JvmField
    val viewOnMapLabel: @Composable RowScope.() -> Unit = { Text("Voir sur une carte") }

    @JvmField
    val screen: @Composable ColumnScope.() -> Unit = {
        val ctl = LocalCtl.current
        val ctx = LocalContext.current
        val status = ctl.status.collectAsStateWithLifecycle().value
        val scope = rememberCoroutineScope()
        val map = remember { mutableStateOf<ObstructionMap?>(null) }
        val mapErr = remember { mutableStateOf<String?>(null) }
        val gps = remember { mutableStateOf<Location?>(null) }
        val gpsErr = remember { mutableStateOf<String?>(null) }
        val loading = remember { mutableStateOf(false) }

        LaunchedEffect(Unit) {
            // The Unit key makes this run once each time the screen enters composition, not again
            // on each recomposition.
            skyLoadMap(ctl, loading, map, mapErr)
        }
        Panel(title = "Carte d'obstruction") { SkyPanelContent(map, mapErr, loading, scope, ctl).Content(this) }
        if (status != null) {
            Panel(title = "Pointage de l'antenne") { DishStatusContent(status).Content(this) }
            Panel(title = "GPS et position") {
                // gpsInhibited is checked first, then gpsValid, and a null gpsValid shows a dash.
                // For example, valid with gpsSats null shows "0 satellites".
                KV("État GPS", if (status.gpsInhibited == true) "désactivé" else if (status.gpsValid == true) "${status.gpsSats ?: 0} satellites" else if (status.gpsValid == false) "pas de fix" else "—")
                Button(onClick = {
                    scope.launch {
                        // If the read fails, the last position stays shown and the error message
                        // is stored. A successful read clears any old error.
                        try {
                            gps.value = ctl.location()
                            gpsErr.value = null
                        } catch (e: Exception) {
                            gpsErr.value = e.message
                        }
                    }
                }, modifier = Modifier.fillMaxWidth(), content = readTerminalPositionLabel)
                // These rows appear only after a successful read.
                gps.value?.let {
                    KV("Latitude", "%.6f".format(it.lat))
                    KV("Longitude", "%.6f".format(it.lon))
                    KV("Altitude", "%.0f m".format(it.alt))
                    // Underscores become spaces and the text is lowercased, so "ABC_DEF" shows as
                    // "abc def".
                    it.source?.let { s -> KV("Source", s.lowercase().replace('_', ' ')) }
                    it.sigmaM?.let { s -> KV("Précision", "± %.1f m".format(s)) }
                    // The geo URI centres the map on the point and pins it with the label Antenne.
                    OutlinedButton(onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${it.lat},${it.lon}?q=${it.lat},${it.lon}(Antenne)"))) }, modifier = Modifier.fillMaxWidth(), content = viewOnMapLabel)
                }
                gpsErr.value?.let { Text("$it\nSur beaucoup de terminaux, l'accès à la position doit d'abord être activé dans l'application officielle Starlink.", color = Amber, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

// Fetches the obstruction map, keeping the loading flag and error message up to date.
internal suspend fun loadMap(ctl: StarlinkController, loading: MutableState<Boolean>, map: MutableState<ObstructionMap?>, mapErr: MutableState<String?>) {
    // The loading flag is raised before the fetch and lowered afterwards on both paths, because
    // any Exception is caught.
    loading.value = true
    try {
        map.value = ctl.obstructionMap()
        // On failure the earlier map stays in place, and only the error message changes.
        mapErr.value = null
    } catch (e: Exception) {
        mapErr.value = e.message
    }
    loading.value = false
}
