/*
 * Converts dynamically typed protobuf replies into the UI model classes, reading every field by
 * its proto name through the extension helpers, so no generated message classes are needed. Each
 * converter takes one reply, descends into nested sub-messages where they are present, and uses
 * defaults (empty strings, zeros, false or null) for absent fields. History arrays are unwrapped
 * from circular storage by ring before they go into History.
 */
package com.mivilin.starlinkdev.model

import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.proto.bool
import com.mivilin.starlinkdev.proto.enumName
import com.mivilin.starlinkdev.proto.int
import com.mivilin.starlinkdev.proto.list
import com.mivilin.starlinkdev.proto.long
import com.mivilin.starlinkdev.proto.msg
import com.mivilin.starlinkdev.proto.msgs
import com.mivilin.starlinkdev.proto.num
import com.mivilin.starlinkdev.proto.nums
import com.mivilin.starlinkdev.proto.str

// --- Adapters: DynamicMessage -> UI-level models, fields read by their proto names ---

fun DynamicMessage.toDishStatus(): DishStatus {
    // Any of these sub-messages may be absent, so every later read through them uses a safe call
    // and a default.
    val deviceInfo = msg("device_info")
    val deviceState = msg("device_state")
    val obstruction = msg("obstruction_stats")
    val alignment = msg("alignment_stats")
    val gps = msg("gps_stats")
    val config = msg("config")
    val alerts = msg("alerts")
    // Active alerts are the boolean fields set to true, shown with spaces instead of underscores
    val alertsList = alerts?.descriptorForType?.fields
        ?.filter { f -> alerts.bool(f.name) == true }
        ?.map { f -> f.name.replace('_', ' ') }
        ?: emptyList()
    // Every boolean field declared in ready_states becomes a key, mapped to true only when it
    // reads true, so unset readiness flags appear as false rather than missing.
    val readyStatesMsg = msg("ready_states")
    val readyStates = readyStatesMsg?.descriptorForType?.fields
        ?.associate { f -> f.name to (readyStatesMsg.bool(f.name) == true) }
        ?: emptyMap()

    // Azimuth and elevation prefer alignment_stats and fall back to the top-level fields of the
    // same name when the sub-message or value is missing. snrAboveFloor defaults to true while
    // snrLow defaults to false, so an absent flag never signals a problem.
    return DishStatus(
        deviceId = deviceInfo?.str("id").orEmpty(),
        hardware = deviceInfo?.str("hardware_version").orEmpty(),
        software = deviceInfo?.str("software_version").orEmpty(),
        country = deviceInfo?.str("country_code").orEmpty(),
        uptimeS = deviceState?.long("uptime_s") ?: 0L,
        downBps = num("downlink_throughput_bps") ?: 0.0,
        upBps = num("uplink_throughput_bps") ?: 0.0,
        latencyMs = num("pop_ping_latency_ms") ?: 0.0,
        dropRate = num("pop_ping_drop_rate") ?: 0.0,
        obstructedNow = obstruction?.bool("currently_obstructed") ?: false,
        obstructedFraction = obstruction?.num("fraction_obstructed") ?: 0.0,
        secondsToSlot = num("seconds_to_first_nonempty_slot"),
        stowed = bool("stow_requested") ?: false,
        azimuth = alignment?.num("boresight_azimuth_deg") ?: num("boresight_azimuth_deg"),
        elevation = alignment?.num("boresight_elevation_deg") ?: num("boresight_elevation_deg"),
        desiredAz = alignment?.num("desired_boresight_azimuth_deg"),
        desiredEl = alignment?.num("desired_boresight_elevation_deg"),
        tilt = alignment?.num("tilt_angle_deg"),
        snrAboveFloor = bool("is_snr_above_noise_floor") ?: true,
        snrLow = bool("is_snr_persistently_low") ?: false,
        gpsValid = gps?.bool("gps_valid"),
        gpsSats = gps?.int("gps_sats"),
        gpsInhibited = gps?.bool("inhibit_gps"),
        ethMbps = int("eth_speed_mbps"),
        mobility = enumName("mobility_class"),
        serviceClass = enumName("class_of_service"),
        swState = enumName("software_update_state"),
        rebootReason = enumName("reboot_reason"),
        disablement = enumName("disablement_code"),
        alerts = alertsList,
        // An outage present without a readable cause is reported as UNKNOWN
        outageCause = msg("outage")?.enumName("cause") ?: msg("outage")?.let { "UNKNOWN" },
        ready = readyStates,
        powerSave = config?.bool("power_save_mode"),
        routers = list("connected_routers").map { it.toString() },
    )
}

// --- Ring buffer: returns the last min(current, size) samples, oldest first ---
fun ring(values: List<Double>, current: Long): List<Float> {
    // values is a circular buffer of n slots, and current counts samples ever written, so slot
    // current % n is the next to be overwritten. Example: n=4 and current=6 give size 4, startAbs
    // 2 and slots 2,3,0,1. current=3 gives size 3 and slots 0,1,2. current=0 gives an empty list.
    val n = values.size
    if (n == 0) return emptyList()
    val size = minOf(current, n.toLong()).toInt()
    val startAbs = (current - size)
    return (0 until size).map { k -> values[((startAbs + k) % n).toInt()].toFloat() }
}

/**
 * All four series share the same current counter. Throughput series are divided by 1e6 before
 * unwrapping, turning bits per second into megabits. Outages without a readable cause are labelled
 * UNKNOWN.
 */
fun DynamicMessage.toHistory(): History = History(
    latency = ring(nums("pop_ping_latency_ms"), long("current") ?: 0L),
    drop = ring(nums("pop_ping_drop_rate"), long("current") ?: 0L),
    down = ring(nums("downlink_throughput_bps").map { it / 1e6 }, long("current") ?: 0L),
    up = ring(nums("uplink_throughput_bps").map { it / 1e6 }, long("current") ?: 0L),
    outages = msgs("outages").map { o ->
        OutageItem(o.enumName("cause") ?: "UNKNOWN", o.long("start_timestamp_ns") ?: 0L, o.long("duration_ns") ?: 0L)
    },
)

/**
 * Missing dimensions become 0 and a missing snr array becomes empty, which ObstructionMap treats
 * as zero observed cells with a blocked share of 0.0.
 */
fun DynamicMessage.toObstructionMap(): ObstructionMap = ObstructionMap(
    rows = int("num_rows") ?: 0,
    cols = int("num_cols") ?: 0,
    snr = nums("snr").map { it.toFloat() }.toFloatArray(),
    minElevation = num("min_elevation_deg"),
    maxTheta = num("max_theta_deg"),
)

/**
 * Returns null when the lla sub-message is absent. source and sigma_m are read from the outer
 * message rather than from lla.
 */
fun DynamicMessage.toLocation(): Location? {
    val lla = msg("lla") ?: return null
    return Location(
        lat = lla.num("lat") ?: 0.0,
        lon = lla.num("lon") ?: 0.0,
        alt = lla.num("alt") ?: 0.0,
        source = enumName("source"),
        sigmaM = num("sigma_m"),
    )
}

/**
 * The display name falls back from given_name to name to mac_address and finally to a question
 * mark. The interface name prefers iface_name, then the iface enum's name, then an empty string. A
 * client with no active field counts as active.
 */
fun DynamicMessage.toWifiClient(): WifiClientItem = WifiClientItem(
    name = str("given_name") ?: str("name") ?: str("mac_address") ?: "?",
    ip = str("ip_address").orEmpty(),
    mac = str("mac_address").orEmpty(),
    signal = num("signal_strength"),
    iface = str("iface_name") ?: enumName("iface").orEmpty(),
    rxMbps = msg("rx_stats")?.num("rate_mbps"),
    txMbps = msg("tx_stats")?.num("rate_mbps"),
    upMb = long("upload_mb") ?: 0L,
    downMb = long("download_mb") ?: 0L,
    associatedS = long("associated_time_s") ?: 0L,
    active = bool("active") ?: true,
)

fun DynamicMessage.toRouterStatus(): RouterStatus {
    val info = msg("device_info")
    val alerts = msg("alerts")
    // This uses the same alert flattening as toDishStatus: the true boolean fields, with
    // underscores replaced by spaces, or an empty list when alerts is absent.
    val alertsList = alerts?.descriptorForType?.fields
        ?.filter { alerts.bool(it.name) == true }
        ?.map { it.name.replace('_', ' ') }.orEmpty()
    val state = msg("device_state")
    return RouterStatus(
        deviceId = info?.str("id").orEmpty(),
        software = info?.str("software_version").orEmpty(),
        uptimeS = state?.long("uptime_s") ?: 0L,
        wanIp = str("ipv4_wan_address"),
        publicIp = str("public_ipv4"),
        pingMs = num("ping_latency_ms"),
        dishPingMs = num("dish_ping_latency_ms"),
        popPingMs = num("pop_ping_latency_ms"),
        popDrop = num("pop_ping_drop_rate"),
        noWanLink = bool("no_wan_link") ?: false,
        busy24 = msg("rf_2ghz_status")?.num("chan_busy_time_fraction"),
        busy5 = msg("rf_5ghz_status")?.num("chan_busy_time_fraction"),
        alerts = alertsList,
    )
}

/**
 * With no status sub-message the trace reports IDLE with no hops. Each hop keeps all its rtt_ms
 * samples, and a hop missing its number gets 0.
 */
fun DynamicMessage.toTrace(): Trace {
    val status = msg("status")
    return Trace(
        state = status?.enumName("state") ?: "IDLE",
        target = status?.str("target").orEmpty(),
        targetIp = status?.str("target_ip").orEmpty(),
        hops = status?.msgs("hops")?.map { h ->
            Hop(
                n = h.int("hop_number") ?: 0,
                ip = h.str("ip_address").orEmpty(),
                host = h.str("hostname").orEmpty(),
                rtt = h.nums("rtt_ms"),
                timeout = h.bool("timeout") ?: false,
            )
        } ?: emptyList(),
        durationS = status?.num("duration_s"),
    )
}
