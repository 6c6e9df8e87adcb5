/*
 * Serves a read-only JSON snapshot of the latest dish and router status over plain HTTP on the
 * loopback interface. update stores the newest pair atomically. start binds the socket and runs an
 * accept loop on the cached pool, handing each client to handle, which reads only the request line
 * and answers from that stored pair. stop clears running and closes the socket, which makes the
 * blocked accept throw and ends the loop. running, port and requests are state flows that
 * observers can collect.
 */
package com.mivilin.starlinkdev.research

import com.mivilin.starlinkdev.model.DishStatus
import com.mivilin.starlinkdev.model.RouterStatus

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Petite API de service local (mini-serveur HTTP avec un socket serveur). Lecture seule, liée
 *  à 127.0.0.1 : accessible uniquement depuis l'appareil lui-même. */
class DevApi {
    private var server: ServerSocket? = null
    val running = MutableStateFlow(false)
    val port = MutableStateFlow(0)
    val requests = MutableStateFlow(0)
    private val pool = Executors.newCachedThreadPool()
    /**
     * Starts as (null, null), so a request that arrives before the first update gets only the
     * timestamp.
     */
    private val latest = AtomicReference<Pair<DishStatus?, RouterStatus?>>(null to null)

    /** Appelé à chaque rafraîchissement pour servir un instantané à jour. */
    fun update(dish: DishStatus?, router: RouterStatus?) { latest.set(dish to router) }

    /** Démarre l'écoute sur 127.0.0.1:[preferredPort] (ou un port libre si occupé). Idempotent. */
    fun start(preferredPort: Int = 8732) {
        if (running.value) return
        // If the preferred port cannot be bound, port 0 lets the OS choose a free one. A failure
        // on that second bind propagates to the caller.
        val s = try { ServerSocket(preferredPort, 4, InetAddress.getByName("127.0.0.1")) }
        catch (_: Exception) { ServerSocket(0, 4, InetAddress.getByName("127.0.0.1")) }
        server = s
        // Publishes the port actually bound, for example 8732, or the one the OS picked after the
        // fallback.
        port.value = s.localPort
        running.value = true
        pool.execute {
            while (running.value) {
                // Closing the socket in stop makes accept throw, and that exception is the loop's
                // exit.
                val client = try { s.accept() } catch (_: Exception) { break }
                pool.execute { handle(client) }
            }
        }
    }

    fun stop() {
        running.value = false
        runCatching { server?.close() }
        server = null
        port.value = 0
    }

    private fun handle(client: Socket) = client.use { c ->
        runCatching {
            // Sets a 2-second read timeout so that a silent client cannot hold a pool thread
            // forever. The resulting exception is absorbed by runCatching, and use closes the
            // socket.
            c.soTimeout = 2000
            val reader = BufferedReader(InputStreamReader(c.getInputStream()))
            // Headers are never read. A client that closes before sending a line is not counted.
            val requestLine = reader.readLine() ?: return@runCatching
            requests.update { it + 1 }
            // For "GET /status HTTP/1.1" the path is "/status". The startsWith test below also
            // accepts "/status?x", and any other path gets the endpoint description.
            val path = requestLine.split(" ").getOrNull(1) ?: "/"
            val (d, r) = latest.get()
            val body = if (path.startsWith("/status")) json(d, r)
            else """{"endpoints":["/status"],"app":"Starlink Dev","note":"API locale, 127.0.0.1 uniquement, lecture seule"}"""
            // Content-Length counts UTF-8 bytes, not characters, because the accented text in the
            // body takes more than one byte per character.
            val bytes = body.toByteArray()
            c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n" +
                    "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray())
            c.getOutputStream().write(bytes)
            c.getOutputStream().flush()
        }
    }

    /**
     * Escapes only backslashes and double quotes, and turns null into an empty string.
     */
    private fun esc(s: String?) = (s ?: "").replace("\\", "\\\\").replace("\"", "\\\"")

    private fun json(d: DishStatus?, r: RouterStatus?): String {
        val sb = StringBuilder("{\"timestamp\":").append(System.currentTimeMillis())
        if (d != null) sb.append(",\"dish\":{\"online\":${d.online},\"down_mbps\":${d.downMbps}," +
            "\"up_mbps\":${d.upMbps},\"latency_ms\":${d.latencyMs},\"drop_rate\":${d.dropRate}," +
            "\"obstructed\":${d.obstructedNow},\"obstruction_fraction\":${d.obstructedFraction}," +
            "\"uptime_s\":${d.uptimeS},\"software\":\"${esc(d.software)}\",\"hardware\":\"${esc(d.hardware)}\"}")
        if (r != null) sb.append(",\"router\":{\"wan_ip\":\"${esc(r.wanIp)}\"," +
            "\"public_ip\":\"${esc(r.publicIp)}\",\"ping_ms\":${r.pingMs ?: -1.0}}")
        sb.append("}")
        return sb.toString()
    }
}
