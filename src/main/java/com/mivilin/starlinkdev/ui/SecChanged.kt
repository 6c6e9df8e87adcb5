/*
 * Writes a new slider value into the sec float state and clears saved, so the edit counts as
 * unsaved.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class SecChanged(
    private val sec: MutableFloatState,
    private val saved: MutableState<Boolean>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        sec.floatValue = value
        saved.value = false
    }
}
