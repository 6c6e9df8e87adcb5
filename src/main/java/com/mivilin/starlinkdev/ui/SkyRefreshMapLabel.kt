/*
 * Provides a fixed text label as a RowScope composable lambda, shaped like a Material button's
 * content slot.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SkyRefreshMapLabel {
    @JvmField
    val content: @Composable RowScope.() -> Unit = {
        Text("Actualiser la carte")
    }
}
