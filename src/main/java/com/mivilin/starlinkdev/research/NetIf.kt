/*
 * Converts a dynamic protobuf reply into NetIface records, one per "network_interfaces"
 * sub-message, and returns the "measurements" sub-messages of a GNSS reply unchanged. All field
 * access goes through the has, str, bool, list and msgs helpers.
 */
package com.mivilin.starlinkdev.research

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.proto.bool
import com.mivilin.starlinkdev.proto.has
import com.mivilin.starlinkdev.proto.list
import com.mivilin.starlinkdev.proto.msgs
import com.mivilin.starlinkdev.proto.str

/** Interfaces réseau telles que rapportées par l'antenne/le routeur. */
fun DynamicMessage.toInterfaces(): List<NetIface> =
    msgs("network_interfaces").map { m ->
        val type = when {
            // The first of ethernet, wifi and bridge that is present decides the kind, checked in
            // that order. If none is present, the kind is a dash.
            m.has("ethernet") -> "Ethernet"
            m.has("wifi") -> "Wi-Fi"
            m.has("bridge") -> "Pont"
            else -> "—"
        }
        NetIface(
            name = m.str("name") ?: "?",
            up = m.bool("up") ?: false,
            mac = m.str("mac_address") ?: "",
            ipv4 = m.list("ipv4_addresses").map { it.toString() },
            ipv6 = m.list("ipv6_addresses").map { it.toString() },
            kind = type,
        )
    }

/** Satellites observés dans une mesure GNSS. */
fun DynamicMessage.toGnss(): List<DynamicMessage> = msgs("measurements")
