/*
 * Shows the obstruction map with its legend and statistics once one is loaded, any error text, a
 * progress bar and two actions that refresh or reset the map. The three mutable states are shared
 * with the caller: the refresh coroutine and the reset block write to them, and recomposition
 * redraws the panel from them. Each action sets loadingState to true before its controller call
 * and back to false afterwards, so the progress bar spans the request.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.ObstructionMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Panel content for the sky (obstruction) map, including loading and reset actions.
 */
internal class SkyPanelContent(
    private val mapState: MutableState<ObstructionMap?>,
    private val mapErrState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val controller: StarlinkController,
) {
    @Composable
    fun Content(panel: ColumnScope) {
        // While mapState is null, for example before the first refresh or after a reset, no map or
        // statistics are drawn.
        mapState.value?.let { map ->
            ObstructionView(
                map = map,
                modifier = with(panel) { Modifier.fillMaxWidth(0.92f).align(Alignment.CenterHorizontally) },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Tag("dégagé", Green)
                Tag("partiel", Amber)
                Tag("bloqué", Red)
            }
            // The denominator is the number of SNR cells, so the row reads observed cells out of
            // all cells.
            KV("Cellules observées", "${map.observed} / ${map.snr.size}")
            KV(
                "Part bloquée",
                "%.1f %%".format(map.blockedShare * 100),
                valueColor = if (map.blockedShare > 0.05) Amber else Green,
            )
            map.minElevation?.let {
                KV("Élévation minimale", "%.0f°".format(it))
            }
        }
        mapErrState.value?.let {
            Text(it, color = Red, style = MaterialTheme.typography.bodySmall)
        }
        if (loadingState.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        OutlinedButton(
            onClick = {
                scope.launch {
                    loadingState.value = true
                    runCatching { controller.obstructionMap() }
                        .onSuccess {
                            mapState.value = it
                            mapErrState.value = null
                        }
                        .onFailure {
                            // On failure the previous map stays on screen next to the error text.
                            mapErrState.value = it.message
                        }
                    // This line runs on both outcomes because runCatching catches the failure.
                    loadingState.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Rafraîchir") },
        )
        ActionButton(
            "Réinitialiser la carte",
            "La carte d'obstruction sera effacée et reconstruite pendant les prochaines heures de service.",
        ) {
            loadingState.value = true
            // The Result from clearObstructionMap is kept and returned as the block's last
            // expression.
            val result = controller.clearObstructionMap()
                .onSuccess {
                    // Clearing the map hides the map and its statistics until the next successful
                    // refresh.
                    mapState.value = null
                    mapErrState.value = null
                }
                .onFailure {
                    mapErrState.value = it.message
                }
            loadingState.value = false
            result
        }
    }
}
