/*
 * Plain record of one network interface, as built by toInterfaces.
 */
package com.mivilin.starlinkdev.research

data class NetIface(
    val name: String,
    val up: Boolean,
    val mac: String,
    val ipv4: List<String>,
    val ipv6: List<String>,
    val kind: String,
)
