/*
 * Shows each entry of the status alerts as a Red tag, in list order; an empty list renders
 * nothing.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.mivilin.starlinkdev.model.DishStatus

internal class AlertsPanel(
    private val status: DishStatus,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        status.alerts.forEach { Tag(it, Red) }
    }
}
