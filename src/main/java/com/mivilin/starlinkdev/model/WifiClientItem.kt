package com.mivilin.starlinkdev.model

/**
 * One row of the client list.
 */
data class WifiClientItem(
    val name: String,
    val ip: String,
    val mac: String,
    val signal: Double?,       // dBm
    val iface: String,
    val rxMbps: Double?,       // current download Mbps
    val txMbps: Double?,       // current upload Mbps
    val upMb: Long,            // cumulative upload, MB
    val downMb: Long,          // cumulative download, MB
    val associatedS: Long,     // time connected, seconds
    val active: Boolean,       // connected now
)
