package com.mivilin.starlinkdev

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.proto.put

// Fills the client_name sub-message: MAC address -> given name.
internal class ClientNameBuilder(private val mac: String, private val name: String) : (DynamicMessage.Builder) -> Unit {
    /**
     * Both fields are set on the same sub-message builder; the MAC string is not validated or
     * normalised here.
     */
    override fun invoke(msg: DynamicMessage.Builder) {
        msg.put("mac_address", mac); msg.put("given_name", name)
    }
}
