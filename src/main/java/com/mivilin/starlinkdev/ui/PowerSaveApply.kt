/*
 * Converts the power-save form state into one controller call and returns that call's result
 * unchanged.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.StarlinkController
import kotlin.Result

internal suspend fun ColumnScope.powerSaveApply(
    controller: StarlinkController,
    psOn: MutableState<Boolean>,
    psStart: MutableFloatState,
    psHours: MutableFloatState,
): Result<String> {
    // Slider values are whole hours; the controller takes minutes.
    val startMin = (psStart.floatValue.toInt()) * 60
    // toInt truncates toward zero before the value is scaled, so a slider at 2.7 gives 120
    // minutes, not 162.
    val durationMin = (psHours.floatValue.toInt()) * 60
    return controller.powerSave(psOn.value, startMin, durationMin)
}
