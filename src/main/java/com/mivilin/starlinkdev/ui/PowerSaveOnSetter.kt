/*
 * Builds a callback that stores each toggle value directly in the power-save on/off state.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

internal fun ColumnScope.PowerSaveOnSetter(
    psOn: MutableState<Boolean>,
): (Boolean) -> Unit = { psOn.value = it }
