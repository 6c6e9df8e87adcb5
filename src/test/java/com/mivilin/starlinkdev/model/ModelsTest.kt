/*
 * Unit tests for the model layer: the ring helper that returns stored samples oldest first, and
 * the adapters that turn schema-built DynamicMessages into DishStatus, history and Trace values
 * when fields are absent. Every response is built through one Schema loaded from the compiled
 * descriptor set, so both tests depend on that file.
 */
package com.mivilin.starlinkdev.model

import com.mivilin.starlinkdev.proto.Schema
import com.mivilin.starlinkdev.proto.add
import com.mivilin.starlinkdev.proto.msg
import com.mivilin.starlinkdev.proto.put
import com.mivilin.starlinkdev.proto.sub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

/** The history ring buffer and the adapters' fallbacks for missing fields. */
class ModelsTest {
    /**
     * The path is relative to the working directory, so the descriptor set must already be in
     * target/assets; if the file is missing, building the test class fails and so does every test
     * in it.
     */
    private val schema = Schema.fromBytes(File("target/assets/starlink.desc").readBytes())
    /**
     * Builds a successful response with field [f] filled in by [init], then reads that submessage
     * back out; the !! makes an absent field fail at once.
     */
    private fun resp(f: String, init: com.google.protobuf.DynamicMessage.Builder.() -> Unit = {}) =
        schema.okResponse(f, init).msg(f)!!

    @Test
    fun ringKeepsLastSamplesOldestFirst() {
        val v = listOf(1.0, 2.0, 3.0, 4.0)
        // The expectations fit a reading of the second argument as the total number of samples
        // written. Here 6 ≥ 4 slots, so reading starts at 6 mod 4 = 2: that gives 3 and 4, then
        // wraps to 1 and 2.
        assertEquals(listOf(3f, 4f, 1f, 2f), ring(v, 6))
        // With fewer writes than slots, only the first 2 come back, unrotated.
        assertEquals(listOf(1f, 2f), ring(v, 2))
        // 8 mod 4 = 0, so a buffer that wrapped exactly twice comes back in stored order.
        assertEquals(listOf(1f, 2f, 3f, 4f), ring(v, 8))
        // An empty buffer yields an empty list even with a nonzero count.
        assertEquals(emptyList<Float>(), ring(emptyList(), 3))
    }

    @Test
    fun adaptersFallBack() {
        // An outage submessage with no cause set maps to UNKNOWN. With no alignment_stats, the
        // azimuth comes from the top-level boresight field.
        val s = resp("dish_get_status") { sub("outage") {}; put("boresight_azimuth_deg", 7.0) }.toDishStatus()
        assertEquals("UNKNOWN" to 7.0, s.outageCause to s.azimuth)
        // The offline label carries the same missing cause, in lower case.
        assertEquals("Hors ligne · unknown", s.stateLabel)
        // When alignment_stats is present its azimuth is used, and having no outage submessage
        // gives a null cause rather than UNKNOWN.
        val aligned = resp("dish_get_status") { sub("alignment_stats") { put("boresight_azimuth_deg", 9.0) } }.toDishStatus()
        assertEquals(null to 9.0, aligned.outageCause to aligned.azimuth)
        // A history outage without a cause falls back to UNKNOWN the same way.
        assertEquals("UNKNOWN", resp("dish_get_history") { add("outages") {} }.toHistory().outages.single().cause)
        // An all-default traceroute status becomes an IDLE trace with empty strings, no hops and a
        // null last field.
        assertEquals(Trace("IDLE", "", "", emptyList(), null), resp("wifi_get_traceroute_status").toTrace())
    }
}
