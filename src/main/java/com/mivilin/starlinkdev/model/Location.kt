package com.mivilin.starlinkdev.model

/** Dish location. */
data class Location(
    val lat: Double,
    val lon: Double,
    val alt: Double,
    val source: String?,
    val sigmaM: Double?
)
