/*
 * Keeps the link to the dish and an optional router, polls their status in a loop, and publishes
 * the results through state flows that other code observes. connect probes the endpoint variants
 * through firstReachable, stores the first transports that answer in dish and routerT, and then
 * starts one polling job. disconnect cancels that job and clears the transports. Each poll pass
 * feeds the live chart buffer, the event log (through analyse), the recorder, the dev API and the
 * widget. Read helpers and write commands go through call or callWith, which send each request to
 * the router or the dish according to its field name.
 */
package com.mivilin.starlinkdev

import android.app.Application
import android.content.Context
import com.mivilin.starlinkdev.model.DishStatus
import com.mivilin.starlinkdev.model.History
import com.mivilin.starlinkdev.model.Location
import com.mivilin.starlinkdev.model.ObstructionMap
import com.mivilin.starlinkdev.model.RouterStatus
import com.mivilin.starlinkdev.model.Trace
import com.mivilin.starlinkdev.model.WifiClientItem
import com.mivilin.starlinkdev.model.toDishStatus
import com.mivilin.starlinkdev.model.toHistory
import com.mivilin.starlinkdev.model.toLocation
import com.mivilin.starlinkdev.model.toObstructionMap
import com.mivilin.starlinkdev.model.toRouterStatus
import com.mivilin.starlinkdev.model.toTrace
import com.mivilin.starlinkdev.model.toWifiClient
import com.mivilin.starlinkdev.net.DemoTransport
import com.mivilin.starlinkdev.net.DishTransport
import com.mivilin.starlinkdev.net.HttpGrpcTransport
import com.mivilin.starlinkdev.net.LocalNet
import com.mivilin.starlinkdev.net.Safety
import com.mivilin.starlinkdev.net.StarlinkException
import com.mivilin.starlinkdev.proto.msg
import com.mivilin.starlinkdev.proto.msgs
import com.mivilin.starlinkdev.proto.num
import com.mivilin.starlinkdev.proto.str
import com.mivilin.starlinkdev.proto.Schema
import com.mivilin.starlinkdev.research.DevApi
import com.mivilin.starlinkdev.research.Recorder
import com.mivilin.starlinkdev.ui.StatusWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Cœur de l'application. Détient la connexion à l'antenne (et au routeur),
 * la boucle d'interrogation et les états observés par l'UI.
 *
 * Architecture deux adresses :
 *  - antenne : 192.168.100.1 par défaut (variantes gRPC / gRPC-web sur 9200/9201)
 *  - routeur : routerHost ou passerelle du réseau (variantes sur 9000/9001)
 */
class StarlinkController(private val app: Application) {

    /**
     * Loaded lazily, so the assets are read only when the first request or demo transport needs
     * the schema.
     */
    val schema by lazy { Schema.fromAssets(app) }
    private val net = LocalNet(app)
    /**
     * SupervisorJob keeps the scope alive when one child fails, so a failed connect or poll job
     * does not cancel the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs = app.getSharedPreferences("starlinkdev", Context.MODE_PRIVATE)

    // ---- État --------------------------------------------------------------
    val conn = MutableStateFlow<Conn>(Conn.Idle)
    /**
     * Cleared at the start of each connect and then grows by one entry for each endpoint variant
     * tried, whether it answered or not.
     */
    val probes = MutableStateFlow<List<Probe>>(emptyList())
    val status = MutableStateFlow<DishStatus?>(null)
    val router = MutableStateFlow<RouterStatus?>(null)
    val history = MutableStateFlow<History?>(null)
    /**
     * Rolling chart buffer capped at 300 points by the poll loop; at the default 2 s refresh that
     * covers about ten minutes.
     */
    val live = MutableStateFlow<List<LivePoint>>(emptyList())
    /**
     * Newest event first, capped at 200 entries by log.
     */
    val events = MutableStateFlow<List<Event>>(emptyList())

    val recorder = Recorder(app)
    val devApi = DevApi()

    // ---- Préférences -------------------------------------------------------
    var dishHost: String
        get() = prefs.getString("dishHost", "192.168.100.1") ?: "192.168.100.1"
        set(v) = prefs.edit().putString("dishHost", v.trim().ifEmpty { "192.168.100.1" }).apply()

    /**
     * An empty value means connect uses the gateway reported by net instead.
     */
    var routerHost: String
        get() = prefs.getString("routerHost", "") ?: ""
        set(v) = prefs.edit().putString("routerHost", v.trim()).apply()

    /**
     * Clamped only on write, so setting 0 stores 1 and setting 45 stores 30; the default is 2.
     */
    var refreshSec: Int
        get() = prefs.getInt("refreshSec", 2)
        set(v) = prefs.edit().putInt("refreshSec", v.coerceIn(1, 30)).apply()

    var notify: Boolean
        get() = prefs.getBoolean("notify", true)
        set(v) = prefs.edit().putBoolean("notify", v).apply()

    var devApiEnabled: Boolean
        get() = prefs.getBoolean("devApi", false)
        set(v) {
            // The new value is persisted before devApi is started or stopped, so the change takes
            // effect immediately; connect also starts devApi when this flag is set.
            prefs.edit().putBoolean("devApi", v).apply()
            if (v) devApi.start() else devApi.stop()
        }

    var monitor: Boolean
        get() = prefs.getBoolean("monitor", false)
        set(v) = prefs.edit().putBoolean("monitor", v).apply()

    // ---- Transports --------------------------------------------------------
    private var dish: DishTransport? = null
    /**
     * After a real connect this may be the same transport as dish, because connect falls back in
     * both directions.
     */
    private var routerT: DishTransport? = null
    private var pollJob: Job? = null

    /**
     * True only while the state is Online with the demo flag set, so it reads false during
     * Connecting or Failed.
     */
    val isDemo get() = conn.value.let { it is Conn.Online && it.demo }

    fun log(level: Int, text: String) {
        // Prepends the event and then keeps 200, so the oldest entry is dropped first.
        events.update { (listOf(Event(System.currentTimeMillis(), level, text)) + it).take(200) }
    }

    // ---- Connexion ---------------------------------------------------------

    /** Tente de joindre l'antenne, puis le routeur. [demo] = simulation hors-ligne. */
    fun connect(demo: Boolean = false) {
        // Stops the previous loop before the transports it uses are replaced.
        pollJob?.cancel()
        scope.launch {
            conn.value = Conn.Connecting
            probes.value = emptyList()
            // Clears earlier readings so the UI shows no stale data from the previous host or
            // mode.
            status.value = null; router.value = null; history.value = null
            live.value = emptyList()

            if (demo) {
                dish = DemoTransport(schema, DemoTransport.Role.DISH)
                routerT = DemoTransport(schema, DemoTransport.Role.ROUTER)
                // Demo mode skips network binding and probing entirely.
                conn.value = Conn.Online(true, dish!!.label, routerT!!.label)
                log(0, "Mode simulation activé")
                startPolling()
                return@launch
            }

            // A null result only changes the log message; probing continues over the default
            // network.
            val bound = net.acquire()
            log(0, if (bound != null) "Réseau Wi-Fi/Ethernet local lié" else "Aucun Wi-Fi local détecté : essai via le réseau par défaut")

            // Sonde de l'antenne : on teste gRPC puis gRPC-web.
            val dishT = firstReachable(dishHost, listOf(9200 to false, 9201 to true))
            // Sonde du routeur (optionnelle).
            val rHost = routerHost.ifEmpty { net.gateway() ?: "" }
            // The router probe is skipped when no host is known or when it equals dishHost, so one
            // device is never probed twice.
            val routerFound = if (rHost.isNotEmpty() && rHost != dishHost)
                firstReachable(rHost, listOf(9000 to false, 9001 to true)) else null

            // Fails only when neither the dish nor the router answered.
            if (dishT == null && routerFound == null) {
                conn.value = Conn.Failed(
                    "Antenne introuvable sur $dishHost. Connectez le téléphone au Wi-Fi de l'antenne, ou utilisez le simulateur."
                )
                return@launch
            }
            // If only the router answered, its transport also serves dish calls, and routerT falls
            // back to dish, so both are non-null from here on.
            dish = dishT ?: routerFound
            routerT = routerFound ?: dish
            // The router label stays null when no router was found, even though routerT then
            // points at the dish transport.
            conn.value = Conn.Online(false, (dishT ?: routerFound)!!.label, routerFound?.label)
            log(0, "Connecté : ${(dishT ?: routerFound)!!.label}")
            if (devApiEnabled) devApi.start()
            startPolling()
        }
    }

    /** Renvoie le premier transport répondant dans la liste de variantes [(port, grpcWeb), ...]. */
    private suspend fun firstReachable(
        host: String, variants: List<Pair<Int, Boolean>>
    ): DishTransport? {
        // Every variant is probed even after one succeeds, so probes lists every result. found
        // keeps the first success, so the first variant in the list wins when several answer.
        var found: DishTransport? = null
        for ((port, web) in variants) {
            val url = "http://$host:$port/SpaceX.API.Device.Device/Handle"
            val label = "${if (web) "gRPC-web" else "gRPC"} $host:$port"
            // The flag passed to net.client is the inverse of web, so plain and web variants are
            // given different clients.
            val t = HttpGrpcTransport(schema, net.client(!web), url, web, label)
            val t0 = System.currentTimeMillis()
            val probe = try {
                // Un get_status suffit à valider l'antenne.
                t.call(schema.request("get_status"))
                Probe(label, url, true, System.currentTimeMillis() - t0, "OK")
            } catch (e: Exception) {
                // Falls back to the exception class name when the exception has no message.
                Probe(label, url, false, System.currentTimeMillis() - t0, e.message ?: e.javaClass.simpleName)
            }
            // Appends as each probe finishes, so observers see results one at a time.
            probes.update { it + probe }
            if (probe.ok && found == null) found = t
        }
        return found
    }

    /**
     * Releases the network binding and returns to Idle but leaves the last status, history and
     * live data in place.
     */
    fun disconnect() {
        pollJob?.cancel()
        dish = null; routerT = null
        net.release()
        conn.value = Conn.Idle
    }

    // ---- Interrogation -----------------------------------------------------

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            // The first pass has no previous status, so analyse logs nothing on it.
            var prev: DishStatus? = null
            // Counts consecutive failed passes; any pass that completes resets it to 0.
            var errors = 0
            var tick = 0
            while (isActive) {
                try {
                    val resp = dishCall(schema.request("get_status"))
                    // A null here means the response lacked the status field; nothing is updated
                    // and history is skipped, but the pass still counts as a success.
                    val s = resp.msg("dish_get_status")?.toDishStatus()
                    if (s != null) {
                        status.value = s
                        live.update {
                            (it + LivePoint(
                                System.currentTimeMillis(),
                                s.downMbps.toFloat(), s.upMbps.toFloat(), s.latencyMs.toFloat()
                            )).takeLast(300)
                        }
                        analyse(prev, s)
                        prev = s
                        recorder.record(s)
                        devApi.update(s, router.value)
                        // Wrapped so that a widget failure never counts as a poll error.
                        runCatching { StatusWidget.push(app, s) }
                    }
                    // Historique une fois sur cinq.
                    if (s != null && tick % 5 == 0) {
                        // Runs on ticks 0, 5, 10…, so at a 2 s refresh history is fetched about
                        // every 10 s. A failure here falls through to the catch block and counts
                        // as an error.
                        dishCall(schema.request("get_history")).let { h ->
                            history.value = h.msg("dish_get_history")?.toHistory()
                        }
                    }
                    // Runs on ticks 0, 3, 6…; runCatching means router failures never count toward
                    // the error limit.
                    if (tick % 3 == 0 && routerT != null) runCatching {
                        routerCall(schema.request("get_status")).let { r ->
                            router.value = r.msg("wifi_get_status")?.toRouterStatus()
                        }
                    }
                    // Reached only when the dish calls succeeded, so five failures in a row are
                    // needed to drop the connection.
                    errors = 0
                } catch (e: Exception) {
                    errors++
                    if (errors >= 5) {
                        // Level 2 is the level this class also uses for outages and failed
                        // commands.
                        log(2, "Connexion perdue : ${e.message}")
                        conn.value = Conn.Failed("Connexion perdue : ${e.message}")
                        // Ends the loop. Only connect restarts polling.
                        return@launch
                    }
                }
                // Increments even after a failed pass, so the history and router schedules stay on
                // fixed ticks. The delay follows the calls, so the real period is refreshSec plus
                // the call time.
                tick++
                delay(refreshSec * 1000L)
            }
        }
    }

    private fun analyse(prev: DishStatus?, s: DishStatus) {
        // With no previous sample there is nothing to compare against.
        prev ?: return
        if (prev.outageCause == null && s.outageCause != null) log(2, "Coupure : ${s.outageCause}")
        if (prev.outageCause != null && s.outageCause == null) log(0, "Connexion rétablie")
        // Logs only the alerts present now that were absent in the previous sample.
        for (a in s.alerts - prev.alerts.toSet()) log(1, "Alerte : $a")
        if (!prev.obstructedNow && s.obstructedNow) log(1, "Obstruction détectée")
        if (prev.stowed != s.stowed) log(1, if (s.stowed) "Antenne rangée" else "Antenne redéployée")
        // Ignores a change from an empty software string, so the first version seen is not logged
        // as an update.
        if (prev.software != s.software && prev.software.isNotEmpty())
            log(1, "Logiciel mis à jour : ${s.software}")
    }

    // ---- Appels bas niveau -------------------------------------------------

    suspend fun dishCall(req: com.google.protobuf.DynamicMessage) =
        dish?.call(req) ?: throw StarlinkException("Non connecté")

    /**
     * Uses the dish transport when no router transport is set, and throws when neither exists.
     */
    suspend fun routerCall(req: com.google.protobuf.DynamicMessage) =
        (routerT ?: dish)?.call(req) ?: throw StarlinkException("Non connecté")

    /** Appelle un oneof, en choisissant l'antenne ou le routeur. */
    suspend fun call(field: String, inner: com.google.protobuf.DynamicMessage? = null) =
        (if (Safety.targetsRouter(field)) routerCall(schema.request(field, inner))
         else dishCall(schema.request(field, inner)))

    /** Variante avec paramètres de champ par champ (pour les requêtes non triviales). */
    private suspend fun callWith(oneof: String, init: com.google.protobuf.DynamicMessage.Builder.() -> Unit) =
        (if (Safety.targetsRouter(oneof)) routerCall(schema.requestWith(oneof, init))
         else dishCall(schema.requestWith(oneof, init)))

    suspend fun rawRead(field: String): com.google.protobuf.DynamicMessage {
        // Only fields that Safety.readOnly accepts may pass through this generic entry point; any
        // other field throws before any request is built.
        if (!Safety.readOnly(field)) throw StarlinkException(
            "« $field » n'est pas une commande de lecture : bloquée par l'appli."
        )
        return call(field)
    }

    suspend fun obstructionMap(): ObstructionMap? =
        call("dish_get_obstruction_map").msg("dish_get_obstruction_map")?.toObstructionMap()

    suspend fun location(): Location? =
        call("get_location").msg("get_location")?.toLocation()

    suspend fun clients(): List<WifiClientItem> =
        call("wifi_get_clients").msg("wifi_get_clients")
            ?.msgs("clients")?.map { it.toWifiClient() } ?: emptyList()

    /**
     * Returns the IPv4 rules, then the IPv6 rules under their own header when present, and an
     * empty string when the reply has neither.
     */
    suspend fun firewall(): String =
        call("wifi_get_firewall").msg("wifi_get_firewall")?.let { m ->
            (m.str("iptables") ?: "") +
                (m.str("iptables_6")?.let { "\n\n# IPv6\n$it" } ?: "")
        } ?: ""

    suspend fun dishConfig(): com.google.protobuf.DynamicMessage? =
        call("dish_get_config").msg("dish_get_config")?.msg("dish_config")

    suspend fun ping(address: String): Pair<Double, Double> {
        val r = callWith("ping_host", PingBuilder(address))
        val res = r.msg("ping_host")?.msg("result")
        // A missing result yields -1.0 latency and a 1.0 drop rate, so an absent reply reads as a
        // failed ping.
        return (res?.num("latencyMs") ?: -1.0) to (res?.num("dropRate") ?: 1.0)
    }

    suspend fun startTraceroute(target: String) {
        callWith("wifi_start_traceroute", TracerouteBuilder(target))
    }

    suspend fun startSpeedTest(durationS: Int = 10) {
        callWith("start_speedtest", SpeedTestBuilder(durationS))
    }

    /**
     * Falls back to an empty trace in the IDLE state when the reply lacks the status field.
     */
    suspend fun traceStatus(): Trace = call("wifi_get_traceroute_status").msg("wifi_get_traceroute_status")
        ?.toTrace() ?: Trace("IDLE", "", "", emptyList(), null)

    // ---- Commandes d'écriture ----------------------------------------------

    private suspend fun command(label: String, block: suspend () -> Unit): Result<String> = try {
        // The label is logged at level 1 only after the block returns. On an exception the failure
        // is logged and returned as a Result instead of being thrown, so callers never need a try
        // block.
        block(); log(1, label); Result.success(label)
    } catch (e: Exception) {
        log(2, "$label : échec (${e.message})"); Result.failure(e)
    }

    /**
     * Routed through call, so Safety.targetsRouter decides which transport receives the request.
     */
    suspend fun reboot() = command("Redémarrage de l'antenne demandé") { call("reboot") }

    suspend fun stow(unstow: Boolean) = command(
        if (unstow) "Redéploiement demandé" else "Rangement demandé"
    ) { callWith("dish_stow", StowBuilder(unstow)) }

    suspend fun inhibitGps(inhibit: Boolean) = command(
        if (inhibit) "GPS désactivé" else "GPS réactivé"
    ) { callWith("dish_inhibit_gps", InhibitGpsBuilder(inhibit)) }

    /**
     * The schedule values are passed to PowerSaveBuilder unchanged; only the log label depends on
     * enable.
     */
    suspend fun powerSave(enable: Boolean, startMin: Int, durationMin: Int) = command(
        if (enable) "Économie d'énergie programmée" else "Économie d'énergie désactivée"
    ) {
        callWith("dish_power_save", PowerSaveBuilder(enable, startMin, durationMin))
    }

    suspend fun clearObstructionMap() =
        command("Carte d'obstruction réinitialisée") { call("dish_clear_obstruction_map") }

    /**
     * The log label uses the new name, not the MAC address.
     */
    suspend fun renameClient(mac: String, name: String) =
        command("Appareil renommé : $name") {
            callWith("wifi_set_client_given_name", RenameClientBuilder(mac, name))
        }
}
