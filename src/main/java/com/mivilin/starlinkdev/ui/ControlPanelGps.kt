/*
 * Shows whether the dish GPS is inhibited and offers one button that flips that state through the
 * controller. A null status counts as not inhibited, so the panel then reports GPS as active.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.DishStatus

@Composable
internal fun ColumnScope.ControlPanelGps(
    status: DishStatus?,
    controller: StarlinkController,
) {
    val inhibited = status?.gpsInhibited == true
    Text(
        if (inhibited) "Le GPS de l'antenne est désactivé." else "Le GPS de l'antenne est actif.",
        style = MaterialTheme.typography.bodySmall, color = Muted,
    )
    // Only disabling is marked as danger. The call passes the opposite of the current flag: when
    // inhibited is false, it sends true.
    ActionButton(
        label = if (inhibited) "Réactiver le GPS" else "Désactiver le GPS",
        confirm = if (inhibited) "Le GPS sera réactivé."
        else "Sans GPS, l'antenne ne peut plus vérifier sa position : le service peut être interrompu selon les règles de votre forfait.",
        danger = !inhibited,
    ) { controller.inhibitGps(!inhibited) }
}
