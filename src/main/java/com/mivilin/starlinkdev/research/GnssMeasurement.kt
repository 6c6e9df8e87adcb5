package com.mivilin.starlinkdev.research

import com.google.protobuf.DynamicMessage

/** Une mesure satellite brute (système GNSS). */
data class GnssMeasurement(val satId: Int?, val snr: Double?, val raw: DynamicMessage)
