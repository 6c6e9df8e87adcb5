package com.mivilin.starlinkdev

/** Échantillon live : débits en Mb/s, latence en ms. */
data class LivePoint(val time: Long, val down: Float, val up: Float, val latency: Float)
