package com.mivilin.starlinkdev

/** Result of a connectivity probe. */
data class Probe(val label: String, val url: String, val ok: Boolean, val ms: Long, val detail: String)
