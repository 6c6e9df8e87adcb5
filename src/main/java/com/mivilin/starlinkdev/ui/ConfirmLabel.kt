/*
 * Draws the confirm button's text inside a row, coloured Red when danger is set and Cyan
 * otherwise.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ConfirmLabel(
    private val danger: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(text = "Confirmer", color = if (danger) Red else Cyan)
    }
}
