/*
 * Holds one outage's cause name, its start time and its duration, both in nanoseconds.
 */
package com.mivilin.starlinkdev.model

data class OutageItem(val cause: String, val startNs: Long, val durationNs: Long)
