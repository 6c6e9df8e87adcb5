/*
 * Builds a callback that writes each new slider value into the hours state, without rounding it.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableFloatState

internal fun ColumnScope.PowerSaveHoursSetter(
    psHours: MutableFloatState,
): (Float) -> Unit = { psHours.floatValue = it }
