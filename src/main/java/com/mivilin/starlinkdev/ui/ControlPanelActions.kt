package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.DishStatus

/**
 * A null status counts as not stowed, so the second button offers stowing until a status arrives.
 */
@Composable
internal fun ColumnScope.ControlPanelActions(
    status: DishStatus?,
    controller: StarlinkController,
) {
    ActionButton(
        title = "Redémarrer l'antenne",
        description = "L'antenne va redémarrer : la connexion internet sera coupée pendant plusieurs minutes.",
        destructive = true,
    ) { controller.reboot() }
    ActionButton(
        title = if (status?.stowed == true) "Redéployer l'antenne" else "Ranger l'antenne (stow)",
        description = if (status?.stowed == true) "L'antenne va se redéployer et chercher les satellites."
        else "L'antenne va se ranger à plat : plus de connexion tant qu'elle n'est pas redéployée.",
    ) { controller.stow(status?.stowed == true) }
}
