/*
 * Callback that puts its single unstow flag into the given DynamicMessage builder.
 */
package com.mivilin.starlinkdev

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.proto.put

internal class StowBuilder(private val unstow: Boolean) : (DynamicMessage.Builder) -> Unit {
    override fun invoke(msg: DynamicMessage.Builder) { msg.put("unstow", unstow) }
}
