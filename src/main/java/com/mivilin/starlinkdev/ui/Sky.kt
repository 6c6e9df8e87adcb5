package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.Composable

@Composable
fun SkyScreen() = NeedsConnection(SkyScreenContent.screen)

/** Smallest angular difference in degrees (wraps 0/360). */
internal fun angDiff(a: Double, b: Double): Double {
    // Adding 540 keeps the left operand positive before %, giving a result in [-180, 180); e.g.
    // a=10, b=350 gives 20.
    return ((a - b + 540.0) % 360.0) - 180.0
}
