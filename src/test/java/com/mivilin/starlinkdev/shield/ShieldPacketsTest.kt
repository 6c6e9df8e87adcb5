/*
 * Unit tests for the DNS shield's packet code. They cover Ip4 parsing and building IPv4/UDP
 * packets, DnsPacket reading question names and writing error replies, Blocklist parsing and
 * matching, and the counters and log of ShieldState. query and ipUdp build test packets byte by
 * byte, so each assertion can read fixed offsets with u16.
 */
package com.mivilin.starlinkdev.shield

import org.junit.Assert.*
import org.junit.Test

/**
 * Blocklist and ShieldState are shared objects, so tests that use them reset them first.
 */
class ShieldPacketsTest {

    /**
     * Reads a big-endian 16-bit value at i, masking each byte to undo sign extension.
     */
    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)

    /** Requête DNS : id 0x1234, RD, une question A/IN, plus un enregistrement OPT factice. */
    private fun query(name: String): ByteArray {
        // In the header, the last two words set one question and one additional record, which is
        // the OPT record.
        val q = mutableListOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 1)
        // Each label is written as its length, then its characters, so a.com becomes 1 a 3 c o m.
        name.split('.').forEach { l -> q += l.length; l.forEach { q += it.code } }
        // A zero ends the name; type 1 and class 1 follow.
        q += listOf(0, 0, 1, 0, 1)
        q += listOf(0, 0, 41, 0x10, 0, 0, 0, 0, 0, 0, 0) // OPT, doit disparaître des réponses
        return ByteArray(q.size) { q[it].toByte() }
    }

    /** Paquet IPv4/UDP 10.0.0.5:40000 -> 10.77.0.2:53, somme IPv4 à 0. */
    private fun ipUdp(payload: ByteArray, proto: Int = 17): ByteArray {
        // 28 bytes of headers: 20 for IPv4 without options and 8 for UDP.
        val p = ByteArray(28 + payload.size)
        // 0x45 is version 4 with a 5-word header. Bytes 2–3 hold the total length, byte 8 the TTL
        // and byte 9 the protocol (17 for UDP, 6 for TCP).
        p[0] = 0x45; p[2] = (p.size ushr 8).toByte(); p[3] = p.size.toByte(); p[8] = 64; p[9] = proto.toByte()
        // Source and destination addresses sit at offsets 12 and 16.
        byteArrayOf(10, 0, 0, 5, 10, 77, 0, 2).copyInto(p, 12)
        // Ports 40000 and 53, big-endian; byte 22 stays zero because 53 fits in one byte.
        p[20] = (40000 ushr 8).toByte(); p[21] = 40000.toByte(); p[23] = 53
        // The UDP length counts its own 8-byte header; the UDP checksum stays zero.
        p[24] = ((8 + payload.size) ushr 8).toByte(); p[25] = (8 + payload.size).toByte()
        payload.copyInto(p, 28)
        return p
    }

    @Test fun parsesUdpAndCopiesPayload() {
        val payload = query("example.com")
        // Padded to 2000 bytes like a read buffer, so parseUdp must go by the length it is given,
        // not the array size.
        val buf = ipUdp(payload).copyOf(2000)
        val udp = Ip4.parseUdp(buf, 28 + payload.size)!!
        assertEquals(listOf(10, 0, 0, 5, 10, 77, 0, 2), (udp.srcIp + udp.dstIp).map { it.toInt() })
        assertEquals(40000 to 53, udp.srcPort to udp.dstPort)
        // Wiping the buffer after parsing shows the payload was copied out, not viewed in place.
        buf.fill(0)
        assertArrayEquals(payload, udp.payload)
    }

    @Test fun rejectsNonUdpAndTruncated() {
        val p = ipUdp(query("a.com"))
        // Protocol 6 is not UDP.
        assertNull(Ip4.parseUdp(ipUdp(query("a.com"), 6), p.size))
        // One byte short of the declared total counts as truncated.
        assertNull(Ip4.parseUdp(p, p.size - 1))
        // Only the IPv4 header is present, with no room for UDP.
        assertNull(Ip4.parseUdp(p, 20))
        // A version nibble of 6 is refused.
        assertNull(Ip4.parseUdp(p.copyOf().also { it[0] = 0x60 }, p.size))
    }

    @Test fun responseHasValidChecksumAndSwappedEnds() {
        val p = ipUdp(query("a.com"))
        val req = Ip4.parseUdp(p, p.size)!!
        val body = byteArrayOf(1, 2, 3)
        // The response swaps the request's ends and recomputes the header checksum.
        val r = Ip4.response(req, body)
        var sum = 0
        // The one's-complement sum of the ten 16-bit words of the header, checksum included.
        for (i in 0 until 20 step 2) sum += u16(r, i)
        // Carries are folded back in until the sum fits in 16 bits; a correct header sums to
        // 0xffff.
        while (sum ushr 16 != 0) sum = (sum and 0xffff) + (sum ushr 16)
        assertEquals(0xffff, sum)
        // The total-length field matches the built packet.
        assertEquals(r.size, u16(r, 2))
        val back = Ip4.parseUdp(r, r.size)!!
        assertEquals(listOf(10, 77, 0, 2, 10, 0, 0, 5), (back.srcIp + back.dstIp).map { it.toInt() })
        assertEquals(53 to 40000, back.srcPort to back.dstPort)
        assertArrayEquals(body, back.payload)
    }

    @Test fun questionNameIsLowercaseAndNullWhenTruncated() {
        val q = query("Ads.Example.COM")
        // Mixed-case labels come back lowercased and joined by dots.
        assertEquals("ads.example.com", DnsPacket.questionName(q))
        // 20 bytes end inside the Example label, so no name is returned.
        assertNull(DnsPacket.questionName(q.copyOf(20)))
        // 8 bytes are shorter than the 12-byte header.
        assertNull(DnsPacket.questionName(q.copyOf(8)))
    }

    @Test fun errorRepliesKeepIdAndQuestion() {
        val q = query("example.com")
        // 12 header bytes, 13 for the name (1+7+1+3 plus the zero) and 4 for type and class make
        // 29, where the OPT record starts.
        val qEnd = 12 + 13 + 4
        for ((reply, rcode) in listOf(DnsPacket.nxdomain(q) to 3, DnsPacket.servfail(q) to 2)) {
            // The reply ends at the question, so the OPT record is dropped.
            assertEquals(qEnd, reply.size)
            // The query id is kept.
            assertEquals(0x1234, u16(reply, 0))
            assertEquals(0x81, reply[2].toInt() and 0x81) // QR, RD repris
            // The low nibble of byte 3 is the RCODE: 3 for NXDOMAIN, 2 for SERVFAIL.
            assertEquals(rcode, reply[3].toInt() and 0x0f)
            // One question; then the answer, authority and additional counts are all zero,
            // although the query had one additional record.
            assertEquals(1, u16(reply, 4))
            assertEquals(0, u16(reply, 6) + u16(reply, 8) + u16(reply, 10))
            // The question section is copied byte for byte.
            assertArrayEquals(q.copyOfRange(12, qEnd), reply.copyOfRange(12, qEnd))
        }
    }

    @Test fun parseHostsReadsPlainAndHostsFormats() {
        // Comments, trailing dots and case are handled. Loopback, broadcast, IPv6 and bare-address
        // entries are left out, and so is a name without a dot.
        val text = "# c\nTracker.Example.com.\n0.0.0.0 ads.example.net # fin\n127.0.0.1 localhost\n" +
            "0.0.0.0 0.0.0.0\n::1 ip6-localhost\n255.255.255.255 broadcasthost\nnodot\n\n"
        assertEquals(setOf("tracker.example.com", "ads.example.net"), Blocklist.parseHosts(text))
    }

    @Test fun isBlockedMatchesParentsNotLookAlikes() {
        // Reloading with two empty sets still blocks doubleclick.net, so that entry comes from
        // beyond the two sets.
        Blocklist.reload(emptySet(), emptySet())
        assertTrue(Blocklist.isBlocked("doubleclick.net"))
        // A subdomain matches its listed parent once case and the trailing dot are normalised.
        assertTrue(Blocklist.isBlocked("Ads.DoubleClick.net."))
        // A name that only ends with the same letters is not a subdomain and is not blocked.
        assertFalse(Blocklist.isBlocked("notdoubleclick.net"))
    }

    @Test fun recordCountsAndCapsLogNewestFirst() = with(ShieldState) {
        // ShieldState is shared across tests, so its counters and log are cleared first.
        resetStats()
        // A true second flag counts toward blocked, and a false last flag toward failures; there
        // is one of each here.
        record("a.com", true, 1, true)
        record("b.com", false, 2, false)
        record("c.com", false, 3, true)
        assertEquals(listOf(3, 1, 1), listOf(queries.value, blocked.value, failures.value))
        assertEquals(listOf("c.com", "b.com", "a.com"), log.value.map { it.name })
        // That makes 133 records against a cap of 120: the oldest are dropped and the newest stays
        // first.
        repeat(130) { record("d$it.com", false, 0, true) }
        assertEquals(120, log.value.size)
        assertEquals("d129.com", log.value.first().name)
    }
}
