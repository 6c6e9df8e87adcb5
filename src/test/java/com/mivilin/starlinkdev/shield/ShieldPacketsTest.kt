package com.mivilin.starlinkdev.shield

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShieldPacketsTest {

    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)

    /** Requête DNS : id 0x1234, RD, une question A/IN, plus un enregistrement OPT factice. */
    private fun query(name: String): ByteArray {
        val q = mutableListOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 1)
        name.split('.').forEach { l -> q += l.length; l.forEach { q += it.code } }
        q += listOf(0, 0, 1, 0, 1)
        q += listOf(0, 0, 41, 0x10, 0, 0, 0, 0, 0, 0, 0) // OPT, doit disparaître des réponses
        return ByteArray(q.size) { q[it].toByte() }
    }

    /** Paquet IPv4/UDP 10.0.0.5:40000 -> 10.77.0.2:53 (somme IPv4 non vérifiée par parseUdp). */
    private fun ipUdp(payload: ByteArray, proto: Int = 17): ByteArray {
        val p = ByteArray(28 + payload.size)
        p[0] = 0x45; p[2] = (p.size ushr 8).toByte(); p[3] = p.size.toByte(); p[8] = 64; p[9] = proto.toByte()
        byteArrayOf(10, 0, 0, 5, 10, 77, 0, 2).copyInto(p, 12)
        p[20] = (40000 ushr 8).toByte(); p[21] = 40000.toByte(); p[23] = 53
        p[24] = ((8 + payload.size) ushr 8).toByte(); p[25] = (8 + payload.size).toByte()
        payload.copyInto(p, 28)
        return p
    }

    // ── IPv4 / UDP ──

    @Test fun parsesUdpAndCopiesPayload() {
        val payload = query("example.com")
        val buf = ipUdp(payload).copyOf(2000)
        val udp = Ip4.parseUdp(buf, 28 + payload.size)!!
        assertArrayEquals(byteArrayOf(10, 0, 0, 5), udp.srcIp)
        assertArrayEquals(byteArrayOf(10, 77, 0, 2), udp.dstIp)
        assertEquals(40000, udp.srcPort)
        assertEquals(53, udp.dstPort)
        assertArrayEquals(payload, udp.payload)
        buf.fill(0)
        assertArrayEquals(payload, udp.payload)
    }

    @Test fun rejectsNonUdpAndTruncated() {
        val p = ipUdp(query("example.com"))
        assertNull(Ip4.parseUdp(ipUdp(query("example.com"), proto = 6), p.size))
        assertNull(Ip4.parseUdp(p, p.size - 1))
        assertNull(Ip4.parseUdp(p, 20))
        assertNull(Ip4.parseUdp(p.copyOf().also { it[0] = 0x60 }, p.size))
    }

    @Test fun responseHasValidChecksumAndSwappedEnds() {
        val p = ipUdp(query("a.com"))
        val req = Ip4.parseUdp(p, p.size)!!
        val body = byteArrayOf(1, 2, 3)
        val r = Ip4.response(req, body)
        var sum = 0
        for (i in 0 until 20 step 2) sum += u16(r, i)
        while (sum ushr 16 != 0) sum = (sum and 0xffff) + (sum ushr 16)
        assertEquals(0xffff, sum)
        assertEquals(r.size, u16(r, 2))
        val back = Ip4.parseUdp(r, r.size)!!
        assertArrayEquals(req.dstIp, back.srcIp)
        assertArrayEquals(req.srcIp, back.dstIp)
        assertEquals(53, back.srcPort)
        assertEquals(40000, back.dstPort)
        assertArrayEquals(body, back.payload)
    }

    // ── DNS ──

    @Test fun questionNameIsLowercaseAndNullWhenTruncated() {
        val q = query("Ads.Example.COM")
        assertEquals("ads.example.com", DnsPacket.questionName(q))
        assertNull(DnsPacket.questionName(q.copyOf(20)))
        assertNull(DnsPacket.questionName(q.copyOf(8)))
    }

    @Test fun errorRepliesKeepIdAndQuestion() {
        val q = query("example.com")
        val qEnd = 12 + 13 + 4
        for ((reply, rcode) in listOf(DnsPacket.nxdomain(q) to 3, DnsPacket.servfail(q) to 2)) {
            assertEquals(qEnd, reply.size)
            assertEquals(0x1234, u16(reply, 0))
            assertTrue(reply[2].toInt() and 0x80 != 0) // QR
            assertTrue(reply[2].toInt() and 0x01 != 0) // RD repris
            assertEquals(rcode, reply[3].toInt() and 0x0f)
            assertEquals(1, u16(reply, 4))
            assertEquals(0, u16(reply, 6) + u16(reply, 8) + u16(reply, 10))
            assertArrayEquals(q.copyOfRange(12, qEnd), reply.copyOfRange(12, qEnd))
        }
    }

    // ── Liste de blocage ──

    @Test fun parseHostsReadsPlainAndHostsFormats() {
        val text = """
            # commentaire
            Tracker.Example.com.
            0.0.0.0 ads.example.net   # fin de ligne
            127.0.0.1 localhost
            0.0.0.0 0.0.0.0
            ::1 ip6-localhost
            255.255.255.255 broadcasthost
            nodot

        """.trimIndent()
        assertEquals(setOf("tracker.example.com", "ads.example.net"), Blocklist.parseHosts(text))
    }

    @Test fun isBlockedMatchesParentsNotLookAlikes() {
        Blocklist.reload(emptySet(), emptySet())
        assertTrue(Blocklist.isBlocked("doubleclick.net"))
        assertTrue(Blocklist.isBlocked("Ads.DoubleClick.net."))
        assertFalse(Blocklist.isBlocked("notdoubleclick.net"))
        assertFalse(Blocklist.isBlocked("mine.example.org"))
        Blocklist.reload(setOf("example.org"), setOf("imported.io"))
        assertTrue(Blocklist.isBlocked("mine.example.org"))
        assertTrue(Blocklist.isBlocked("x.imported.io"))
        assertTrue(Blocklist.isBlocked("doubleclick.net"))
        Blocklist.reload(emptySet(), emptySet())
    }

    // ── Statistiques ──

    @Test fun recordCountsAndCapsLogNewestFirst() {
        ShieldState.resetStats()
        ShieldState.record("a.com", wasBlocked = true, ms = 1, ok = true)
        ShieldState.record("b.com", wasBlocked = false, ms = 2, ok = false)
        ShieldState.record("c.com", wasBlocked = false, ms = 3, ok = true)
        assertEquals(3, ShieldState.queries.value)
        assertEquals(1, ShieldState.blocked.value)
        assertEquals(1, ShieldState.failures.value)
        assertEquals(listOf("c.com", "b.com", "a.com"), ShieldState.log.value.map { it.name })
        repeat(130) { ShieldState.record("d$it.com", false, 0, true) }
        assertEquals(120, ShieldState.log.value.size)
        assertEquals("d129.com", ShieldState.log.value.first().name)
        ShieldState.resetStats()
    }
}
