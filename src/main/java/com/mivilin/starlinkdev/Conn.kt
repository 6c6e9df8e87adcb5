package com.mivilin.starlinkdev

/** État de la connexion à l'antenne (et au routeur). */
sealed interface Conn {
    data object Idle : Conn
    data object Connecting : Conn
    /** [dish] / [router] = libellés des transports retenus ; [router] est null sans routeur. */
    data class Online(val demo: Boolean, val dish: String, val router: String?) : Conn
    data class Failed(val message: String) : Conn
}
