package com.mivilin.starlinkdev.model

/** Aggregated router status. */
data class RouterStatus(
    val deviceId: String,
    val software: String,
    val uptimeS: Long,
    val wanIp: String?,
    val publicIp: String?,
    val pingMs: Double?,
    val dishPingMs: Double?,    // ping reported by the dish
    val popPingMs: Double?,     // ping to the PoP
    val popDrop: Double?,       // loss rate toward the PoP
    val noWanLink: Boolean,
    val busy24: Double?,        // 2.4 GHz channel utilisation
    val busy5: Double?,         //   5 GHz channel utilisation
    val alerts: List<String>,   // active alerts
)
