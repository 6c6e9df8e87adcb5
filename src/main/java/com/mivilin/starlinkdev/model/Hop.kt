package com.mivilin.starlinkdev.model

/** A single traceroute hop. */
data class Hop(val n: Int, val ip: String, val host: String, val rtt: List<Double>, val timeout: Boolean)
