package com.mivilin.starlinkdev.model

/**
 * Synthèse normalisée de l'état de l'antenne Starlink.
 */
data class DishStatus(
    val deviceId: String,
    val hardware: String,
    val software: String,
    val country: String,

    val uptimeS: Long,

    val downBps: Double,          // débit descendant en bps
    val upBps: Double,            // débit montant en bps
    val latencyMs: Double,
    val dropRate: Double,
    val obstructedNow: Boolean,
    val obstructedFraction: Double, // part du champ de vue obstrué
    val secondsToSlot: Double?,

    // Orientation / pointage
    val stowed: Boolean,
    val azimuth: Double?,
    val elevation: Double?,
    val desiredAz: Double?,
    val desiredEl: Double?,
    val tilt: Double?,
    val snrAboveFloor: Boolean,
    val snrLow: Boolean,

    // GPS / réseau
    val gpsValid: Boolean?,
    val gpsSats: Int?,
    val gpsInhibited: Boolean?,
    val ethMbps: Int?,

    // Service / état
    val mobility: String?,
    val serviceClass: String?,
    val swState: String?,
    val rebootReason: String?,
    val disablement: String?,
    val alerts: List<String>,

    // Cause de la coupure, null si aucune coupure
    val outageCause: String?,

    val ready: Map<String, Boolean>,
    val powerSave: Boolean?,

    val routers: List<String>,
) {
    /** Vrai si aucune coupure n'est signalée et que l'antenne n'est pas rangée. */
    val online: Boolean get() = outageCause == null && !stowed

    /** Libellé d'état lisible. */
    val stateLabel: String
        get() = when {
            // Stowed is checked before outageCause, so a stowed dish always shows "Antenne rangée"
            // even when an outage cause is also set; online is false in both cases.
            stowed -> "Antenne rangée"
            // The cause is shown lowercased with underscores turned into spaces, e.g.
            // "NO_SCHEDULE" becomes "no schedule".
            outageCause != null -> "Hors ligne · ${outageCause.lowercase().replace('_', ' ')}"
            else -> "En ligne"
        }

    /**
     * Decimal megabits, not binary: 25_000_000 bps gives 25.0 Mbps.
     */
    val downMbps: Double get() = downBps / 1_000_000.0
    val upMbps: Double get() = upBps / 1_000_000.0
}
