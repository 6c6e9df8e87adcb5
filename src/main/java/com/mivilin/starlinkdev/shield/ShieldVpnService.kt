/*
 * Runs a local VPN whose only route is one DNS address, so only traffic to that address enters the
 * tun interface. A single thread reads packets from the tun and hands each UDP query to port 53 to
 * a thread pool. Each query is answered with NXDOMAIN if Blocklist matches its name. Otherwise it
 * is relayed over DNS-over-HTTPS, with SERVFAIL as the answer when every provider fails. The reply
 * packet is written back to the tun, and the outcome is reported to ShieldState.record. The
 * running flag ends the read loop; startShield sets it, and stopShield, onDestroy and onRevoke
 * clear it.
 */
package com.mivilin.starlinkdev.shield

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Service VPN local : intercepte les requêtes UDP/53 de la puce via une interface
 * tun locale, bloque celles qui sont dans la liste, et relaie les autres en DNS
 * chiffré (DoH) vers le resolver amont. Entièrement en espace utilisateur.
 */
class ShieldVpnService : VpnService() {

    /**
     * It is volatile because the read thread polls it while other threads clear it.
     */
    @Volatile private var running = false
    private var tun: ParcelFileDescriptor? = null
    private var worker: Thread? = null
    /**
     * At most eight queries are forwarded at once; any others wait in the executor's queue.
     */
    private val pool = Executors.newFixedThreadPool(8)
    private val doh = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before anything else, so the worker can rely on the provider settings and the
        // loaded Blocklist.
        ShieldState.init(this)
        if (intent?.action == ACTION_STOP) {
            // Not sticky, so the system does not restart a shield that was stopped on purpose.
            stopShield(); return START_NOT_STICKY
        }
        startShield()
        return START_STICKY
    }

    private fun startShield() {
        // Guards against repeated start commands opening a second tun and a second loop.
        if (running) return
        val fd = try {
            Builder()
                .setSession("Starlink Dev Shield")
                .setMtu(1500)
                .setBlocking(true)
                // interface tun locale (10.77.0.1/32)
                .addAddress("10.77.0.1", 32)
                // le DNS annoncé à la puce = notre serveur local (10.77.0.2)
                .addDnsServer("10.77.0.2")
                // on ne capture QUE le DNS : tout le reste continue via le vrai réseau
                .addRoute("10.77.0.2", 32)
                .establish()
        } catch (e: Exception) {
            ShieldState.error.value = e.message; null
        }
        if (fd == null) {
            // establish() returns null when VPN permission is not granted; an earlier exception
            // message is kept in preference to this text.
            ShieldState.error.value = ShieldState.error.value ?: "Autorisation VPN refusée"
            stopSelf(); return
        }
        tun = fd
        running = true
        ShieldState.error.value = null
        ShieldState.running.value = true
        worker = thread(name = "shield-loop") { loop(fd) }
    }

    private fun loop(fd: ParcelFileDescriptor) {
        val input = FileInputStream(fd.fileDescriptor)
        val output = FileOutputStream(fd.fileDescriptor)
        val buf = ByteArray(32767)
        while (running) {
            val n = try {
                input.read(buf)
            } catch (_: IOException) {
                // A failed read ends the loop, as well as running turning false.
                break
            }
            if (n <= 0) continue
            // Packets that parseUdp rejects are dropped without a reply.
            val udp = Ip4.parseUdp(buf, n) ?: continue
            if (udp.dstPort != 53) continue
            // traiter en parallèle (DoH peut être lent)
            pool.execute { handle(udp, output) }
        }
    }

    private fun handle(udp: UdpPacket, out: FileOutputStream) {
        val t0 = System.nanoTime()
        val domain = DnsPacket.questionName(udp.payload)
        // A query whose name cannot be read is never blocked and is forwarded unchanged.
        val blocked = domain != null && Blocklist.isBlocked(domain)

        val dnsResponse: ByteArray? = if (blocked) null else forward(udp.payload)
        // For example, a blocked name gets NXDOMAIN, and a query that fails with every provider
        // gets SERVFAIL.
        val payload = when {
            blocked -> DnsPacket.nxdomain(udp.payload)
            dnsResponse != null -> dnsResponse
            else -> DnsPacket.servfail(udp.payload)
        }
        try {
            // The pool threads share one output stream, so the lock keeps each reply packet from
            // interleaving with another.
            synchronized(out) { out.write(Ip4.response(udp, payload)) }
        } catch (_: IOException) {
        }

        val ms = (System.nanoTime() - t0) / 1_000_000
        // ok is also true for blocked answers, so the failures count covers only queries that no
        // provider answered.
        ShieldState.record(domain ?: "?", blocked, ms, blocked || dnsResponse != null)
    }

    /** Relaie la requête DNS via le DoH choisi, bascule sur les autres fournisseurs si échec. */
    private fun forward(query: ByteArray): ByteArray? {
        val chosen = ShieldState.provider
        // For example, if the chosen provider is the second constant, the order is the second
        // constant, then the first, then the rest in declaration order.
        val providersToTry = listOf(chosen) + DohProvider.values().filter { it != chosen }
        for (p in providersToTry) {
            try {
                doh.newCall(
                    Request.Builder().url(p.url)
                        .header("accept", "application/dns-message")
                        .post(query.toRequestBody("application/dns-message".toMediaType()))
                        .build()
                ).execute().use { r ->
                    if (r.isSuccessful) {
                        val body = r.body?.bytes()
                        // A body no longer than the 12-byte DNS header, a non-success status or
                        // any exception moves on to the next provider.
                        if (body != null && body.size > 12) return body
                    }
                }
            } catch (_: Exception) {
            }
        }
        return null
    }

    private fun stopShield() {
        running = false
        ShieldState.running.value = false
        // runCatching ensures an error on close does not skip the rest of the teardown.
        runCatching { tun?.close() }
        tun = null
        stopSelf()
    }

    override fun onDestroy() {
        running = false
        ShieldState.running.value = false
        runCatching { tun?.close() }
        pool.shutdownNow()
        super.onDestroy()
    }

    /**
     * Revoking the permission goes through the same teardown as ACTION_STOP.
     */
    override fun onRevoke() = stopShield()

    companion object {
        const val ACTION_STOP = "com.mivilin.starlinkdev.shield.STOP"
    }
}
