package com.mivilin.starlinkdev.shield

/** Lecture et écriture de paquets IPv4/UDP bruts, tels que lus et écrits sur l'interface tun. */
object Ip4 {

    /**
     * Extrait le datagramme UDP des [n] premiers octets de [buf] (la charge est copiée, [buf] peut
     * être réutilisé). Null si ce n'est pas de l'IPv4/UDP complet, ou si c'est un fragment.
     */
    fun parseUdp(buf: ByteArray, n: Int): UdpPacket? {
        if (n < 28 || n > buf.size) return null
        val b0 = buf[0].toInt() and 0xff
        if (b0 ushr 4 != 4) return null
        val ihl = (b0 and 0x0f) * 4
        val total = u16(buf, 2)
        if (ihl < 20 || total > n || total < ihl + 8) return null
        if (buf[9].toInt() and 0xff != 17) return null
        // Drapeau MF ou décalage non nul : fragment, l'en-tête UDP ou la charge serait incomplet.
        if (u16(buf, 6) and 0x3fff != 0) return null
        val udpLen = u16(buf, ihl + 4)
        if (udpLen < 8 || ihl + udpLen > total) return null
        return UdpPacket(
            srcIp = buf.copyOfRange(12, 16),
            dstIp = buf.copyOfRange(16, 20),
            srcPort = u16(buf, ihl),
            dstPort = u16(buf, ihl + 2),
            payload = buf.copyOfRange(ihl + 8, ihl + udpLen),
        )
    }

    /**
     * Paquet IPv4/UDP de réponse à [req] : adresses et ports inversés, en-tête de 20 octets,
     * TTL 64, DF, somme de contrôle IPv4 calculée, somme UDP à 0 (« absente », permis en IPv4).
     */
    fun response(req: UdpPacket, payload: ByteArray): ByteArray {
        val udpLen = 8 + payload.size
        val p = ByteArray(20 + udpLen)
        p[0] = 0x45 // version 4, IHL 5
        put16(p, 2, p.size)
        p[6] = 0x40 // DF
        p[8] = 64 // TTL
        p[9] = 17 // UDP
        req.dstIp.copyInto(p, 12)
        req.srcIp.copyInto(p, 16)
        put16(p, 20, req.dstPort)
        put16(p, 22, req.srcPort)
        put16(p, 24, udpLen)
        payload.copyInto(p, 28)
        put16(p, 10, checksum(p, 20))
        return p
    }

    /** Somme de contrôle Internet (complément à un) des [len] premiers octets. */
    private fun checksum(b: ByteArray, len: Int): Int {
        var sum = 0
        for (i in 0 until len step 2) sum += u16(b, i)
        while (sum ushr 16 != 0) sum = (sum and 0xffff) + (sum ushr 16)
        return sum.inv() and 0xffff
    }

    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)

    private fun put16(b: ByteArray, i: Int, v: Int) {
        b[i] = (v ushr 8).toByte()
        b[i + 1] = v.toByte()
    }
}
