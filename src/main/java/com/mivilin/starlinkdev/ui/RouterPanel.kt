/*
 * Shows router WAN and public addresses, with a dash when unknown, an optional latency row and a
 * Red tag when no WAN link is reported.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.mivilin.starlinkdev.model.RouterStatus

internal class RouterPanel(
    private val status: RouterStatus,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        KV("IP WAN", status.wanIp ?: "—")
        KV("IP publique", status.publicIp ?: "—")
        // Rounded to whole ms, so 23.6 shows as 24 ms.
        status.pingMs?.let { KV("Latence routeur", "%.0f ms".format(it)) }
        if (status.noWanLink) Tag("Pas de lien WAN", Red)
    }
}
