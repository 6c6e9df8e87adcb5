package com.mivilin.starlinkdev.model

/** Traceroute snapshot. */
data class Trace(
    val state: String,
    val target: String,       // destination being traced
    val targetIp: String,
    val hops: List<Hop>,
    val durationS: Double?,
) { val running: Boolean get() = state.endsWith("RUNNING") }
