/*
 * Callback that puts the test duration in seconds and always sets send_telemetry to false,
 * whatever the caller passes.
 */
package com.mivilin.starlinkdev

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.proto.put

internal class SpeedTestBuilder(private val durationS: Int) : (DynamicMessage.Builder) -> Unit {
    override fun invoke(msg: DynamicMessage.Builder) {
        msg.put("duration_s", durationS)
        msg.put("send_telemetry", false)
    }
}
