/*
 * Callback that applies a power-save schedule to a message builder: the enable flag, then the
 * start and the duration in minutes, each put as given without range checks.
 */
package com.mivilin.starlinkdev

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.proto.put

internal class PowerSaveBuilder(
    private val enable: Boolean,
    private val startMin: Int,
    private val durationMin: Int
) : (DynamicMessage.Builder) -> Unit {
    override fun invoke(msg: DynamicMessage.Builder) {
        msg.put("enable_power_save", enable)
        msg.put("power_save_start_minutes", startMin)
        msg.put("power_save_duration_minutes", durationMin)
    }
}
