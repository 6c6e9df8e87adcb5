package com.mivilin.starlinkdev.shield

/**
 * Liste de blocage : un domaine est bloqué s'il figure dans la liste active, ou l'un de ses
 * domaines parents (bloquer `doubleclick.net` bloque aussi `ads.doubleclick.net`).
 */
object Blocklist {

    /** Domaines de publicité et de pistage bloqués d'office. */
    val builtin: Set<String> = setOf(
        // Google
        "doubleclick.net", "googlesyndication.com", "googleadservices.com", "google-analytics.com",
        "googletagmanager.com", "googletagservices.com", "app-measurement.com", "adservice.google.com",
        "admob.com",
        // régies et SDK publicitaires
        "adnxs.com", "advertising.com", "amazon-adsystem.com", "adcolony.com", "applovin.com",
        "applvn.com", "chartboost.com", "unityads.unity3d.com", "inmobi.com", "mopub.com",
        "criteo.com", "criteo.net", "taboola.com", "outbrain.com", "pubmatic.com",
        "rubiconproject.com", "openx.net", "casalemedia.com", "adsrvr.org", "bidswitch.net",
        // mesure d'audience et attribution
        "scorecardresearch.com", "quantserve.com", "moatads.com", "hotjar.com", "mixpanel.com",
        "segment.io", "flurry.com", "appsflyer.com", "adjust.com",
    )

    /** Remplacée d'un bloc par [reload] ; les workers lisent toujours un ensemble complet. */
    @Volatile private var active: Set<String> = builtin

    /** Entrées des fichiers hosts qui désignent la machine elle-même, jamais un domaine à bloquer. */
    private val localNames = setOf("localhost", "localhost.localdomain", "local", "broadcasthost", "0.0.0.0")
    private val ipv4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")
    private val domain = Regex("""[a-z0-9_-]+(\.[a-z0-9_-]+)+""")
    private val spaces = Regex("""\s+""")

    /**
     * Lit une liste en texte brut (un domaine par ligne) ou au format hosts (`0.0.0.0 domaine`,
     * `127.0.0.1 domaine`). Ignore commentaires `#`, lignes vides, noms locaux et tout ce qui
     * n'est pas un domaine avec un point. Domaines rendus en minuscules, sans point final.
     */
    fun parseHosts(text: String): Set<String> {
        val out = HashSet<String>()
        for (raw in text.lineSequence()) {
            val tokens = raw.substringBefore('#').trim().split(spaces).filter { it.isNotEmpty() }
            if (tokens.isEmpty()) continue
            // Format hosts : l'adresse en tête (IPv4 ou IPv6) est sautée, les noms suivants sont gardés.
            val first = tokens[0]
            val names = if (tokens.size > 1 && (':' in first || ipv4.matches(first))) tokens.drop(1) else tokens
            for (n in names) {
                val d = n.lowercase().removeSuffix(".")
                if (d !in localNames && !ipv4.matches(d) && domain.matches(d)) out += d
            }
        }
        return out
    }

    /** Liste active = intégrée + personnalisée + importée. */
    fun reload(custom: Set<String>, imported: Set<String>) {
        active = builtin + custom + imported
    }

    /** Vrai si [domain] ou l'un de ses parents est dans la liste (casse et point final ignorés). */
    fun isBlocked(domain: String): Boolean {
        val set = active
        var d = domain.lowercase().removeSuffix(".")
        while (d.isNotEmpty()) {
            if (d in set) return true
            val dot = d.indexOf('.')
            if (dot < 0) return false
            d = d.substring(dot + 1)
        }
        return false
    }
}
