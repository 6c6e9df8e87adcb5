/*
 * Callback that puts the caller's address and a fixed size of 64 into a DynamicMessage builder.
 */
package com.mivilin.starlinkdev

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.proto.put

internal class PingBuilder(private val address: String) : (DynamicMessage.Builder) -> Unit {
    override fun invoke(msg: DynamicMessage.Builder) {
        msg.put("address", address)
        msg.put("size", 64)
    }
}
