/*
 * Callback that puts the constructor's inhibit flag into the inhibit_gps field of a DynamicMessage
 * builder.
 */
package com.mivilin.starlinkdev

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.proto.put

internal class InhibitGpsBuilder(private val inhibit: Boolean) : (DynamicMessage.Builder) -> Unit {
    override fun invoke(msg: DynamicMessage.Builder) { msg.put("inhibit_gps", inhibit) }
}
