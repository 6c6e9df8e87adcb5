/*
 * Renders two action buttons, each with its own confirmation text, that call the controller to
 * reboot or stow the dish. The stow button's label, message and argument all follow the current
 * stowed flag, so a null status shows the stow action.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.DishStatus

@Composable
internal fun ColumnScope.ControlPanelActions(
    status: DishStatus?,
    controller: StarlinkController,
) {
    ActionButton(
        label = "Redémarrer l'antenne",
        confirm = "L'antenne va redémarrer : la connexion internet sera coupée pendant plusieurs minutes.",
        danger = true,
    ) { controller.reboot() }
    // The argument equals the current stowed flag, matching whichever label is shown.
    ActionButton(
        label = if (status?.stowed == true) "Redéployer l'antenne" else "Ranger l'antenne (stow)",
        confirm = if (status?.stowed == true) "L'antenne va se redéployer et chercher les satellites."
        else "L'antenne va se ranger à plat : plus de connexion tant qu'elle n'est pas redéployée.",
    ) { controller.stow(status?.stowed == true) }
}
