/*
 * Lists dish status fields as label and value rows, skipping optional fields that are absent and
 * showing enum-like values lowercased with underscores turned into spaces.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.mivilin.starlinkdev.model.DishStatus

internal class DishDetailsPanel(
    private val status: DishStatus,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        KV("Disponibilité", fmtUptime(status.uptimeS))
        KV("Matériel", status.hardware)
        KV("Logiciel", status.software)
        if (status.country.isNotEmpty()) KV("Pays", status.country)
        val eth = status.ethMbps
        // Speeds from 1 to 100 inclusive are Amber, so 100 is amber while 0 and 1000 are not.
        if (eth != null) KV(
            "Ethernet", "$eth Mb/s",
            if (eth in 1..100) Amber else Color.Unspecified,
        )
        status.serviceClass?.let { KV("Forfait", it.lowercase().replace('_', ' ')) }
        status.mobility?.let { KV("Mobilité", it.lowercase()) }
        status.swState?.let { KV("Mise à jour", it.lowercase().replace('_', ' ')) }
        // The none reason is dropped, so the row appears only for a real cause.
        status.rebootReason?.takeIf { it != "REBOOT_REASON_NONE" }
            ?.let { KV("Dernier redémarrage", it.lowercase().replace('_', ' ')) }
        // An inhibited GPS wins over the valid flag, and a missing satellite count shows as 0.
        status.gpsValid?.let {
            val gps = when {
                status.gpsInhibited == true -> "désactivé"
                it -> "${status.gpsSats ?: 0} satellites"
                else -> "pas de fix"
            }
            KV("GPS", gps)
        }
        val az = status.azimuth
        val el = status.elevation
        // Shown only with both angles, one decimal each: 123.46 becomes 123.5.
        if (az != null && el != null) KV("Pointage", "az %.1f° · él %.1f°".format(az, el))
    }
}
