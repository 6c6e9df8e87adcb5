package com.mivilin.starlinkdev.shield

/**
 * Lecture minimale d'un message DNS (nom de la première question) et fabrication des réponses
 * d'erreur locales. En-tête de 12 octets, puis la question : QNAME en labels, QTYPE, QCLASS.
 */
object DnsPacket {

    /** Nom de la première question, en minuscules et sans point final ; null si illisible. */
    fun questionName(payload: ByteArray): String? = question(payload)?.first

    /** Réponse NXDOMAIN (RCODE 3) : même id et même question que [query]. */
    fun nxdomain(query: ByteArray): ByteArray = reply(query, 3)

    /** Réponse SERVFAIL (RCODE 2) : même id et même question que [query]. */
    fun servfail(query: ByteArray): ByteArray = reply(query, 2)

    /**
     * Lit la première question : renvoie le nom et l'offset juste après QTYPE/QCLASS, ou null si
     * le message est tronqué, sans question, ou compresse son QNAME (pointeur 0xC0).
     */
    private fun question(msg: ByteArray): Pair<String, Int>? {
        if (msg.size < 12) return null
        val qdCount = ((msg[4].toInt() and 0xff) shl 8) or (msg[5].toInt() and 0xff)
        if (qdCount < 1) return null
        val name = StringBuilder()
        var i = 12
        while (true) {
            if (i >= msg.size) return null
            val len = msg[i++].toInt() and 0xff
            if (len == 0) break
            // Les deux bits hauts marquent un pointeur (ou un type réservé), jamais attendu ici.
            if (len and 0xC0 != 0 || i + len > msg.size) return null
            if (name.isNotEmpty()) name.append('.')
            for (k in i until i + len) name.append((msg[k].toInt() and 0xff).toChar())
            i += len
        }
        // QTYPE + QCLASS doivent suivre le nom.
        if (i + 4 > msg.size) return null
        return name.toString().lowercase() to i + 4
    }

    /**
     * En-tête de réponse (QR=1, opcode et RD repris, RA=1, [rcode]) suivi de la question copiée ;
     * tout ce qui suit la question (EDNS…) est abandonné. Sans question lisible, en-tête seul.
     */
    private fun reply(query: ByteArray, rcode: Int): ByteArray {
        val end = question(query)?.second
        val out = ByteArray(end ?: 12)
        query.copyInto(out, 0, 0, minOf(query.size, 2)) // id
        val flags = if (query.size > 2) query[2].toInt() and 0x79 else 0 // opcode (0x78) + RD (0x01)
        out[2] = (0x80 or flags).toByte()
        out[3] = (0x80 or rcode).toByte()
        if (end != null) {
            out[5] = 1 // QDCOUNT ; ANCOUNT, NSCOUNT, ARCOUNT restent à 0
            query.copyInto(out, 12, 12, end)
        }
        return out
    }
}
