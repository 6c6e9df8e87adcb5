/*
 * Builds a callback that writes each new slider value into the start state, without rounding it.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableFloatState

internal fun ColumnScope.PowerSaveStartSetter(
    psStart: MutableFloatState,
): (Float) -> Unit = { psStart.floatValue = it }
