/*
 * Fetches the dish location from the controller on each load() call and stores it in the shared
 * location state, setting an error message when the result is null or the call throws.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState

import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.Location

/**
 * Loads the dish location and updates the provided states.
 */
internal class LocationLoader(
    private val controller: StarlinkController,
    private val locState: MutableState<Location?>,
    private val locErrState: MutableState<String?>,
) {
    suspend fun load() {
        try {
            locState.value = controller.location()
            locErrState.value = if (locState.value == null) "Position non fournie." else null
        } catch (e: Exception) {
            // The message may be null, and locState keeps its previous value.
            locErrState.value = e.message
        }
    }
}
