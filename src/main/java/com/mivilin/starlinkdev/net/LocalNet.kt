package com.mivilin.starlinkdev.net

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol

/**
 * Réseau local (Wi-Fi ou Ethernet de l'antenne) : quand les données mobiles sont le réseau par
 * défaut, le processus y est lié le temps de la connexion, sinon l'antenne serait injoignable.
 */
class LocalNet(app: Application) {
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var bound: Network? = null
    private val base = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    /** Lie le processus au premier réseau Wi-Fi ou Ethernet ; null s'il n'y en a pas. */
    fun acquire(): Network? {
        val n = cm.allNetworks.firstOrNull { n ->
            cm.getNetworkCapabilities(n)?.let {
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } == true
        } ?: return null
        cm.bindProcessToNetwork(n)
        bound = n
        return n
    }

    fun release() {
        if (bound != null) cm.bindProcessToNetwork(null)
        bound = null
    }

    /** Passerelle du réseau lié (ou du réseau actif) : l'adresse habituelle du routeur. */
    fun gateway(): String? =
        cm.getLinkProperties(bound ?: cm.activeNetwork)?.routes
            ?.firstOrNull { it.isDefaultRoute && it.gateway != null }?.gateway?.hostAddress

    /** Client HTTP aux délais courts ; [http2] = HTTP/2 sans négociation, pour le gRPC natif. */
    fun client(http2: Boolean): OkHttpClient =
        if (http2) base.newBuilder().protocols(listOf(Protocol.H2_PRIOR_KNOWLEDGE)).build() else base
}
