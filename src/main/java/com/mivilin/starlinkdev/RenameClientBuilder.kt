/*
 * Fills a message's client_name field by passing sub a ClientNameBuilder, whose invoke puts
 * mac_address and given_name.
 */
package com.mivilin.starlinkdev

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.proto.sub

internal class RenameClientBuilder(private val mac: String, private val name: String) : (DynamicMessage.Builder) -> Unit {
    override fun invoke(msg: DynamicMessage.Builder) {
        msg.sub("client_name", ClientNameBuilder(mac, name))
    }
}
