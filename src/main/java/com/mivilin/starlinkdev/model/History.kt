/*
 * Groups four float series and a list of outage items into one value.
 */
package com.mivilin.starlinkdev.model

/**
 * As a data class, equality compares all five lists element by element.
 */
data class History(
    val latency: List<Float>,
    val drop: List<Float>,
    val down: List<Float>,
    val up: List<Float>,
    val outages: List<OutageItem>
)
