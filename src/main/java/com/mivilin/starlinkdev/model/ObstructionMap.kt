package com.mivilin.starlinkdev.model

/** Obstruction SNR grid: negative values are unobserved, values in 0.0..0.2 count as blocked. */
class ObstructionMap(
    val rows: Int,
    val cols: Int,
    val snr: FloatArray,
    val minElevation: Double?,
    val maxTheta: Double?,
) {
    val observed: Int get() = snr.count { it >= 0f }
    /**
     * Shares are taken over observed cells only; with 3 observed cells of which 1 is blocked, the
     * share is about 0.33, and with none observed it is 0.
     */
    val blockedShare: Double get() = if (observed == 0) 0.0 else snr.count { it in 0f..0.2f }.toDouble() / observed
}
