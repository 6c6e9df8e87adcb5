package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.ObstructionMap

/** Charge la grille d'obstruction et alimente les états de la carte. */
internal suspend fun skyLoadMap(controller: StarlinkController, loading: MutableState<Boolean>, map: MutableState<ObstructionMap?>, mapErr: MutableState<String?>) {
    // A suspending entry point that shares the same loading, map and error states as the retry
    // action.
    loadMap(controller, loading, map, mapErr)
}
