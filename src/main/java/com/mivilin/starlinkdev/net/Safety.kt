package com.mivilin.starlinkdev.net

/** Règles de sûreté des commandes, par nom de champ de la Request. */
object Safety {
    /** Commandes qui modifient la configuration ou le firmware : jamais envoyées par l'appli. */
    val blocked: Set<String> = setOf(
        "dish_set_config", "wifi_set_config", "software_update", "factory_reset",
        "dish_set_emc", "wifi_setup", "set_trusted_keys", "dish_unlock",
    )

    private val READ_PREFIXES = listOf("get_", "dish_get_", "wifi_get_", "transceiver_get_")
    private val READS = setOf("time", "wifi_backhaul_stats")

    /** Vrai pour une commande de simple lecture, sans effet sur l'appareil. */
    fun readOnly(field: String): Boolean =
        field !in blocked && (field in READS || READ_PREFIXES.any { field.startsWith(it) })

    /** Les commandes wifi_* s'adressent au routeur, les autres à l'antenne. */
    fun targetsRouter(field: String): Boolean = field.startsWith("wifi_")
}
