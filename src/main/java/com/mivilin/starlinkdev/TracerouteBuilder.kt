/*
 * Callback that puts the target into a message builder along with ip_family fixed at 1, which
 * callers cannot override.
 */
package com.mivilin.starlinkdev

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.proto.put

internal class TracerouteBuilder(private val target: String) : (DynamicMessage.Builder) -> Unit {
    override fun invoke(msg: DynamicMessage.Builder) {
        msg.put("target", target)
        msg.put("ip_family", 1)
    }
}
