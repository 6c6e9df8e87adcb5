package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.ObstructionMap

/** Efface la carte d'obstruction puis recharge la carte, quel que soit le résultat. */
internal suspend fun skyClearMapThenLoad(controller: StarlinkController, loading: MutableState<Boolean>, map: MutableState<ObstructionMap?>, mapErr: MutableState<String?>): Result<String> {
    // A failure here is not thrown. It is kept in the result, and the map is still reloaded so the
    // screen shows the current grid.
    val result = controller.clearObstructionMap()
    loadMap(controller, loading, map, mapErr)
    return result
}
