package com.mivilin.starlinkdev.shield

/** Paquet UDP IPv4 parsé. */
class UdpPacket(
    val srcIp: ByteArray,
    val dstIp: ByteArray,
    val srcPort: Int,
    val dstPort: Int,
    val payload: ByteArray,
)
