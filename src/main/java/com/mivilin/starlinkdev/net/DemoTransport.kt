/*
 * Produces synthetic responses offline, with no network connection, for either the dish or the
 * router role chosen at construction, so the rest of the app can run against plausible data. Every
 * request goes through call, which picks a branch by the request's payload name and builds a
 * response through Schema.okResponse. Readings come from sine-based functions of a clock k,
 * counted in seconds since construction plus 1200, so repeated polls show values that change
 * smoothly over time. Command requests write volatile fields such as stowed, powerSave,
 * givenNames, traceStarted, speedStarted and mapReset, and later status, config, client,
 * traceroute and map requests read them back.
 */
package com.mivilin.starlinkdev.net

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.proto.Schema
import com.mivilin.starlinkdev.proto.add
import com.mivilin.starlinkdev.proto.addValue
import com.mivilin.starlinkdev.proto.bool
import com.mivilin.starlinkdev.proto.int
import com.mivilin.starlinkdev.proto.path
import com.mivilin.starlinkdev.proto.payloadName
import com.mivilin.starlinkdev.proto.put
import com.mivilin.starlinkdev.proto.str
import com.mivilin.starlinkdev.proto.sub
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Simulateur hors-ligne : produit, sans aucune connexion Starlink, des
 * réponses synthétiques plausibles pour l'antenne ou le routeur.
 */
class DemoTransport(
    private val schema: Schema,
    private val role: Role,
) : DishTransport {

    /**
     * Fixed for the life of the instance: it selects the status shape, the device identifiers and
     * the label.
     */
    enum class Role { DISH, ROUTER }

    override val label: String =
        if (role == Role.DISH) "Simulateur · antenne" else "Simulateur · routeur"

    /**
     * Reference instant for now(). The simulated clock therefore restarts with each new instance.
     */
    private val t0 = System.currentTimeMillis()
    /**
     * The fixed seed gives the same random sequence for the same order of calls. The ping,
     * obstruction-map and client paths all draw from this one generator.
     */
    private val rnd = Random(7)
    @Volatile private var stowed = false
    @Volatile private var gpsInhibited = false
    @Volatile private var powerSave = false
    /**
     * Minutes; dish_power_save keeps these values when a request leaves the fields out.
     */
    @Volatile private var powerSaveStart = 60
    @Volatile private var powerSaveDuration = 360
    // Noms donnés aux appareils Wi-Fi, par adresse MAC.
    private val givenNames = ConcurrentHashMap<String, String>()
    /**
     * Wall-clock milliseconds; 0 means never started, which trace() reports as idle.
     */
    @Volatile private var traceStarted = 0L
    /**
     * Left at 0, the difference in get_speedtest_status is huge, so running stays false until a
     * test starts.
     */
    @Volatile private var speedStarted = 0L
    // Instant de la dernière remise à zéro de la carte d'obstruction (0 : jamais).
    @Volatile private var mapReset = 0L

    /**
     * Whole seconds elapsed since construction; integer division drops the milliseconds.
     */
    private fun now(): Long = (System.currentTimeMillis() - t0) / 1000

    // Un « incident » périodique : 3 s toutes les 211 s, avec pertes
    // et latence accrue.
    private fun glitch(k: Long): Boolean = k > 30 && (k % 211) < 3

    /**
     * Simulated latency in ms. During an incident, for example at k = 1266 where 1266 % 211 = 0,
     * it gains an extra 40 ms.
     */
    private fun lat(k: Long): Double = 30.0 + 8.0 * sin(k / 17.0) +
        3.0 * sin(k / 3.1) + if (glitch(k)) 40.0 else 0.0

    /**
     * Download rate in bit/s, clamped so it never falls below zero.
     */
    private fun down(k: Long): Double =
        (150e6 + 70e6 * sin(k / 23.0) + 25e6 * sin(k / 5.3)).coerceAtLeast(0.0)

    private fun up(k: Long): Double = (14e6 + 6e6 * sin(k / 29.0)).coerceAtLeast(0.0)

    /**
     * Loss fraction: 35 % during an incident, none otherwise.
     */
    private fun drop(k: Long): Double = if (glitch(k)) 0.35 else 0.0

    /**
     * Each call first waits 35 ms to imitate network delay, then branches on the payload name.
     */
    override suspend fun call(request: DynamicMessage): DynamicMessage {
        delay(35)
        val name = request.payloadName() ?: throw StarlinkException("Requête vide")
        // The 1200 s offset makes history start already filled: at launch k = 1200, which exceeds
        // the 900 samples kept.
        val k = now() + 1200
        return when (name) {
            "get_status" ->
                if (role == Role.DISH) dishStatus(k) else routerStatus(k)

            "get_history" -> history(k)

            "get_device_info" -> schema.okResponse("get_device_info") {
                sub("device_info") { deviceInfo(this) }
            }

            "get_location" -> schema.okResponse("get_location") {
                sub("lla") {
                    put("lat", 48.8584); put("lon", 2.2945); put("alt", 35.0)
                }
                put("sigma_m", 3.5)
            }

            "dish_get_obstruction_map" -> obstruction()

            "dish_clear_obstruction_map" -> {
                // Any value other than 0 switches obstruction() to the partially refilled map.
                // Since k is at least 1200, every clear counts.
                mapReset = k
                schema.okResponse("dish_clear_obstruction_map")
            }

            "dish_get_config" -> schema.okResponse("dish_get_config") {
                sub("dish_config") {
                    put("power_save_mode", powerSave)
                    put("power_save_start_minutes", powerSaveStart)
                    put("power_save_duration_minutes", powerSaveDuration)
                    put("swupdate_reboot_hour", 3)
                }
            }

            "dish_stow" -> {
                // With no unstow field the dish stows; only unstow = true brings it back into
                // service.
                val unstow = request.path("dish_stow")?.bool("unstow") ?: false
                stowed = !unstow
                schema.okResponse("dish_stow")
            }

            "dish_inhibit_gps" -> {
                gpsInhibited = request.path("dish_inhibit_gps")?.bool("inhibit_gps") ?: false
                schema.okResponse("dish_inhibit_gps")
            }

            "dish_power_save" -> {
                // A missing enable_power_save turns power saving off, whereas the start and
                // duration below keep their previous values.
                powerSave = request.path("dish_power_save")?.bool("enable_power_save") ?: false
                powerSaveStart = request.path("dish_power_save")?.int("power_save_start_minutes") ?: powerSaveStart
                powerSaveDuration = request.path("dish_power_save")?.int("power_save_duration_minutes") ?: powerSaveDuration
                schema.okResponse("dish_power_save")
            }

            "wifi_get_firewall" -> schema.okResponse("wifi_get_firewall") {
                put("iptables", "# simulation\n*filter\n:INPUT DROP [0:0]\n" +
                    "-A INPUT -i lo -j ACCEPT\n-A INPUT -m state --state ESTABLISHED,RELATED -j ACCEPT\nCOMMIT")
            }

            "ping_host" -> schema.okResponse("ping_host") {
                sub("result") { put("dropRate", 0.0); put("latencyMs", 28.0 + rnd.nextDouble() * 9) }
            }

            "wifi_get_clients" -> schema.okResponse("wifi_get_clients") { clients(this) }

            "wifi_set_client_given_name" -> {
                // The name is keyed by MAC address. clients() shows it only for a MAC in its fixed
                // list; the other entries are stored but never read.
                request.path("wifi_set_client_given_name", "client_name")?.let { n ->
                    givenNames[n.str("mac_address") ?: ""] = n.str("given_name") ?: ""
                }
                schema.okResponse()
            }

            "wifi_start_traceroute" -> {
                traceStarted = System.currentTimeMillis(); schema.okResponse()
            }

            "wifi_get_traceroute_status" -> trace()

            "reboot" -> schema.okResponse("reboot")

            // Test de débit simulé : 3 s, aux débits du moment.
            "start_speedtest" -> { speedStarted = System.currentTimeMillis(); schema.okResponse() }

            "get_speedtest_status" -> schema.okResponse("get_speedtest_status") {
                sub("status") {
                    // The test counts as running for 3 s after start_speedtest. The rates are the
                    // current rates, not a measurement.
                    put("running", System.currentTimeMillis() - speedStarted < 3000)
                    put("down_mbps", down(k) / 1e6); put("up_mbps", up(k) / 1e6)
                }
            }

            "dish_get_rssi_scan_result" -> schema.okResponse("dish_get_rssi_scan_result")

            else -> if (schema.supports(name)) schema.okResponse()
            else throw StarlinkException("Non pris en charge par le simulateur : $name", 12)
        }
    }

    /**
     * Dish status: a stowed dish reports zero throughput, and an outage is added whenever the dish
     * is stowed or an incident is under way.
     */
    private fun dishStatus(k: Long): DynamicMessage {
        return schema.okResponse("dish_get_status") {
            sub("device_info") { deviceInfo(this) }
            sub("device_state") { put("uptime_s", 187_422L + k) }
            put("downlink_throughput_bps", if (stowed) 0.0 else down(k))
            put("uplink_throughput_bps", if (stowed) 0.0 else up(k))
            put("pop_ping_latency_ms", lat(k))
            put("pop_ping_drop_rate", drop(k))
            put("seconds_to_first_nonempty_slot", 0.0)
            put("stow_requested", stowed)
            put("eth_speed_mbps", 1000)
            put("is_snr_above_noise_floor", true)
            sub("obstruction_stats") {
                put("currently_obstructed", glitch(k))
                put("fraction_obstructed", 0.034)
                put("valid_s", 86400.0)
            }
            sub("alignment_stats") {
                put("boresight_azimuth_deg", 12.3)
                put("boresight_elevation_deg", 64.8)
                put("desired_boresight_azimuth_deg", 12.1)
                put("desired_boresight_elevation_deg", 65.0)
                put("tilt_angle_deg", 1.8)
            }
            sub("gps_stats") {
                put("gps_valid", !gpsInhibited)
                put("gps_sats", if (gpsInhibited) 0 else 14)
                put("inhibit_gps", gpsInhibited)
            }
            sub("alerts") {
                put("is_heating", false)
                put("slow_ethernet_speeds", false)
            }
            // Une panne est signalée quand l'antenne est rangée ou pendant un incident.
            if (stowed || glitch(k)) sub("outage") {
                put("cause", if (stowed) "STOWED" else "OBSTRUCTED")
            }
            sub("config") { put("power_save_mode", powerSave) }
            sub("ready_states") {
                put("cady", true); put("scp", true); put("l1l2", true)
                put("xphy", true); put("aap", true); put("rf", true)
            }
            put("mobility_class", "STATIONARY")
            put("class_of_service", "CONSUMER")
            put("software_update_state", "IDLE")
            addValue("connected_routers", "Router-01000000-00000000-00demo02")
        }
    }

    /**
     * Router status uses the same latency and loss curves as the dish. The PoP latency is 1 ms
     * lower than the router's own.
     */
    private fun routerStatus(k: Long): DynamicMessage = schema.okResponse("wifi_get_status") {
        sub("device_info") { deviceInfo(this) }
        sub("device_state") { put("uptime_s", 187_000L + k) }
        put("ipv4_wan_address", "100.64.12.34")
        put("public_ipv4", "203.0.113.27")
        put("ping_latency_ms", lat(k))
        put("dish_ping_latency_ms", 1.2)
        put("pop_ping_latency_ms", lat(k) - 1)
        put("pop_ping_drop_rate", drop(k))
        sub("rf_2ghz_status") { put("chan_busy_time_fraction", 0.31) }
        sub("rf_5ghz_status") { put("chan_busy_time_fraction", 0.12) }
    }

    /**
     * Writes identifiers that depend on the role into a device_info sub-message; used both by
     * get_device_info and by each status response.
     */
    private fun deviceInfo(b: DynamicMessage.Builder) {
        b.put("id", if (role == Role.DISH) "ut01000000-00000000-00demo01" else "Router-01000000-00000000-00demo02")
        b.put("hardware_version", if (role == Role.DISH) "rev3_proto2" else "rev2_proto1")
        b.put("software_version", "demo.2026.10.1")
        b.put("country_code", "FR")
        b.put("bootcount", 12)
    }

    /**
     * Rebuilds 900 one-second samples for each series on every call, with current = k.
     */
    private fun history(k: Long): DynamicMessage {
        val n = 900
        val lats = DoubleArray(n)
        val downs = DoubleArray(n)
        val ups = DoubleArray(n)
        val drops = DoubleArray(n)
        // Tampon circulaire : l'échantillon t va à l'indice t % n, jusqu'à current - 1.
        var t = maxOf(0L, k - n + 1)
        // The loop fills t from k − 899 up to k − 1, so the slot k % n stays at 0. For k = 1200, t
        // runs from 301 to 1199; index 300 is never written. When k < 900, every slot from k
        // onward also stays at 0.
        while (t < k) {
            val i = (t % n).toInt()
            lats[i] = lat(t)
            downs[i] = down(t)
            ups[i] = up(t)
            drops[i] = drop(t)
            t++
        }
        // The four series are written in index order 0..899, not in time order; the reader places
        // them again using current.
        return schema.okResponse("dish_get_history") {
            put("current", k)
            for (i in 0 until n) {
                addValue("pop_ping_latency_ms", lats[i])
                addValue("downlink_throughput_bps", downs[i])
                addValue("uplink_throughput_bps", ups[i])
                addValue("pop_ping_drop_rate", drops[i])
            }
            // A single outage that never changes, whatever the clock says.
            add("outages") {
                put("cause", "OBSTRUCTED")
                put("start_timestamp_ns", 1_700_000_000_000_000_000L)
                put("duration_ns", 3_000_000_000L)
            }
        }
    }

    /**
     * Builds a 45×45 grid of snr values, row by row, in a single repeated field.
     */
    private fun obstruction(): DynamicMessage {
        val size = 45
        // centre = 22.5, so no cell is exactly at the centre; a cell more than 22 from it reports
        // no measurement.
        val centre = size / 2.0
        return schema.okResponse("dish_get_obstruction_map") {
            put("num_rows", size); put("num_cols", size)
            put("min_elevation_deg", 25.0); put("max_theta_deg", 60.0)
            // Once a clear has happened, mapReset stays nonzero, so every later map uses the
            // partial pattern.
            val resetting = mapReset > 0L
            for (r in 0 until size) for (c in 0 until size) {
                // Distance from the centre in cells; for example r = 0, c = 22 gives d ≈ 22.5,
                // which is outside the disc.
                val d = hypot(c - centre, r - centre)
                // The angle is measured from the column axis, with rows increasing downward, and
                // then brought into 0..360°.
                var angle = Math.toDegrees(atan2(r - centre, c - centre))
                if (angle < 0) angle += 360
                // Hors du disque : pas de mesure. Après une remise à zéro,
                // la carte n'est que partiellement regarnie ; sinon un
                // secteur masqué entre 200° et 250°.
                val v = when {
                    d > 22.0 -> -1.0
                    // Apart from a central disc of radius 3, each cell has an even chance of
                    // staying empty (-1) or showing 0.9.
                    resetting && d > 3 -> if (rnd.nextDouble() < 0.5) -1.0 else 0.9
                    angle in 200.0..250.0 && d > 8 -> 0.02 + rnd.nextDouble() * 0.15
                    else -> 0.85 + rnd.nextDouble() * 0.15
                }
                addValue("snr", v)
            }
        }
    }

    /**
     * Four fixed clients, each appended to the repeated clients field; a name set through
     * wifi_set_client_given_name replaces the default name.
     */
    private fun clients(b: DynamicMessage.Builder) {
        data class C(
            val name: String, val ip: String, val mac: String, val sig: Double,
            val band: String, val rx: Double, val tx: Double, val up: Long, val down: Long,
        )

        val list = listOf(
            C("Téléphone de Lucie", "192.168.1.12", "aa:bb:cc:00:00:01", -48.0, "5GHz", 866.0, 780.0, 220, 4300),
            C("Ordinateur portable", "192.168.1.15", "aa:bb:cc:00:00:02", -55.0, "5GHz", 650.0, 520.0, 910, 12800),
            C("TV salon", "192.168.1.20", "aa:bb:cc:00:00:03", -63.0, "5GHz", 433.0, 300.0, 40, 21000),
            C("Caméra cour", "192.168.1.31", "aa:bb:cc:00:00:04", -71.0, "2.4GHz", 72.0, 65.0, 3200, 90),
        )
        for (c in list) b.add("clients") {
            put("given_name", givenNames[c.mac] ?: c.name); put("ip_address", c.ip); put("mac_address", c.mac)
            put("signal_strength", c.sig); put("iface_name", c.band)
            sub("rx_stats") { put("rate_mbps", c.rx.toInt()) }
            sub("tx_stats") { put("rate_mbps", c.tx.toInt()) }
            put("upload_mb", c.up.toInt()); put("download_mb", c.down.toInt())
            /**
             * Association time derived from the upload volume: 3600 + 220 = 3820 s for the first
             * client.
             */
            put("associated_time_s", 3600 + c.up.toInt()); put("active", true)
        }
    }

    /**
     * Traceroute progress is derived only from the time since wifi_start_traceroute; no probe is
     * ever sent.
     */
    private fun trace(): DynamicMessage {
        // With no traceroute started, elapsed is set to 99999, which also marks it done, but the
        // state still reads IDLE.
        val elapsed = if (traceStarted == 0L) 99999L else System.currentTimeMillis() - traceStarted
        val done = elapsed > 2500
        val hops = listOf("192.168.100.1" to 1.1, "100.64.0.1" to 24.0, "172.16.2.9" to 26.5, "206.224.64.5" to 28.9)
        return schema.okResponse("wifi_get_traceroute_status") {
            sub("status") {
                put("state", if (traceStarted == 0L) "WIFI_TRACEROUTE_STATE_IDLE"
                else if (done) "WIFI_TRACEROUTE_STATE_COMPLETED_TARGET_REACHED" else "WIFI_TRACEROUTE_STATE_RUNNING")
                put("target", "1.1.1.1"); put("target_ip", "1.1.1.1")
                put("duration_s", elapsed / 1000.0)
                // One hop appears every 700 ms: 1500 ms shows 2 hops, 2100 ms shows 3. Past 2500
                // ms all 4 are shown.
                val shown = if (done) hops.size else (elapsed / 700).toInt().coerceAtMost(hops.size)
                hops.take(shown).forEachIndexed { i, (ip, rtt) ->
                    add("hops") { put("hop_number", i + 1); put("ip_address", ip); addValue("rtt_ms", rtt); put("timeout", false) }
                }
            }
        }
    }
}
