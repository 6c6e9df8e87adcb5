/*
 * Unit tests for three plain rules the screens use: angDiff, the signed gap between two bearings;
 * ObstructionMap.blockedShare; and Trace.running.
 */
package com.mivilin.starlinkdev.ui

import com.mivilin.starlinkdev.model.ObstructionMap
import com.mivilin.starlinkdev.model.Trace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules under the sky and network screens: pointing deviation, blocked share, traceroute state. */
class ScreenRulesTest {
    @Test
    fun angDiffWrapsAcrossNorth() {
        // 10 − 350 = −340, which adding 360 brings into range: 20.
        assertEquals(20.0, angDiff(10.0, 350.0), 1e-9)
        // Swapping the arguments gives the same gap, negated.
        assertEquals(-20.0, angDiff(350.0, 10.0), 1e-9)
        // No wrap is needed here; the delta allows for floating-point error.
        assertEquals(0.2, angDiff(12.3, 12.1), 1e-9)
        // A half turn comes out as −180, not +180, so the range includes −180 and excludes 180.
        assertEquals(-180.0, angDiff(0.0, 180.0), 1e-9)
        // Inputs outside 0–360 also work: −175 − 175 = −350, and adding 360 gives 10.
        assertEquals(10.0, angDiff(-175.0, 175.0), 1e-9)
    }

    @Test
    fun blockedShareCountsObservedCellsOnly() {
        // A map holding just the given values and nothing else.
        fun share(vararg snr: Float) = ObstructionMap(1, snr.size, snr, null, null).blockedShare
        // −1 is unobserved and skipped. Of the 4 other cells, 0, 0.2 and 0.1 count as blocked and
        // 0.9 does not: 3 / 4.
        assertEquals(0.75, share(-1f, 0f, 0.2f, 0.1f, 0.9f), 1e-9)
        // With no observed cell the share is 0, not a division by zero.
        assertEquals(0.0, share(-1f, -0.5f), 0.0)
        // 0.21 already counts as clear, so the blocked bound lies between 0.2 and 0.21.
        assertEquals(0.0, share(0.21f, 1f), 0.0)
    }

    @Test
    fun traceRunsOnlyInTheRunningState() {
        // Only the state string matters; the other fields are left empty.
        fun running(state: String) = Trace(state, "", "", emptyList(), null).running
        assertTrue(running("WIFI_TRACEROUTE_STATE_RUNNING"))
        assertFalse(running("WIFI_TRACEROUTE_STATE_IDLE"))
        // Completed states do not count as running either.
        assertFalse(running("WIFI_TRACEROUTE_STATE_COMPLETED_TARGET_REACHED"))
    }
}
