package com.mivilin.starlinkdev.shield

/**
 * Une entrée du journal : [time] horodatage (ms epoch), [name] domaine demandé, [blocked] bloqué
 * par la liste, [ms] durée de traitement, [ok] une réponse a été obtenue (toujours vrai si bloqué).
 */
data class DnsLog(val time: Long, val name: String, val blocked: Boolean, val ms: Long, val ok: Boolean)
