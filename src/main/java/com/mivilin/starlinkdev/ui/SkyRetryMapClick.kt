/*
 * Serves as a no-argument click callback: each call launches a coroutine in the stored scope that
 * reloads the obstruction map through loadMap with the same shared states.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.ObstructionMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Relance le chargement de la carte dans la portée donnée. */
internal class SkyRetryMapClick(private val scope: CoroutineScope, private val controller: StarlinkController, private val loading: MutableState<Boolean>, private val map: MutableState<ObstructionMap?>, private val mapErr: MutableState<String?>) : () -> Unit {
    override operator fun invoke() {
        // launch returns at once and nothing guards against reentry, so repeated clicks can start
        // overlapping loads.
        scope.launch {
            loadMap(controller, loading, map, mapErr)
        }
    }
}
