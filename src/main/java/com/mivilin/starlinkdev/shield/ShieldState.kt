/*
 * Holds the shield's shared statistics and settings as state flows. The VPN worker threads write
 * to them and the UI reads them. init must run once before provider, custom, saveImported,
 * clearImported or reloadLists are used, because those go through the stored context. Every change
 * to the custom text or to the imported file re-parses both sources and passes them together to
 * Blocklist.reload. As a result, the block list always reflects the latest saved data.
 */
package com.mivilin.starlinkdev.shield

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Statistiques partagées entre le service VPN (worker) et l'UI. */
object ShieldState {
    /**
     * This is the application context set by init; prefs() and importedFile() dereference it with
     * !!, so they depend on init having run first.
     */
    private var ctx: Context? = null

    val running = MutableStateFlow(false)
    val queries = MutableStateFlow(0)
    val blocked = MutableStateFlow(0)
    val failures = MutableStateFlow(0)
    val log = MutableStateFlow<List<DnsLog>>(emptyList())
    val error = MutableStateFlow<String?>(null)
    val importedCount = MutableStateFlow(0)

    private fun prefs(): SharedPreferences = ctx!!.getSharedPreferences("shield", Context.MODE_PRIVATE)
    private fun importedFile() = File(ctx!!.filesDir, "hosts_import.txt")

    fun init(c: Context) {
        // Only the first context is kept, and the lists are loaded only once, even if the service
        // calls init on every start command.
        if (ctx != null) return
        ctx = c.applicationContext
        reloadLists()
    }

    var provider: DohProvider
        get() = runCatching {
            // A stored name that matches no enum constant makes valueOf throw, and runCatching
            // then falls back to CLOUDFLARE.
            DohProvider.valueOf(prefs().getString("provider", DohProvider.CLOUDFLARE.name)!!)
        }.getOrDefault(DohProvider.CLOUDFLARE)
        set(v) = prefs().edit().putString("provider", v.name).apply()

    var custom: String
        get() = prefs().getString("custom", "") ?: ""
        set(v) {
            // Saving reloads the lists at once, so edits to the custom text take effect on the
            // next query.
            prefs().edit().putString("custom", v).apply(); reloadLists()
        }

    /** Importe une liste d'hôtes personnalisée (texte brut ou format hosts). Renvoie le nombre ajouté. */
    fun saveImported(text: String): Int {
        val domains = Blocklist.parseHosts(text)
        // Writes one domain per line so that reloadLists can read them back with readLines.
        importedFile().writeText(domains.joinToString("\n"))
        reloadLists()
        return domains.size
    }

    fun clearImported() {
        importedFile().delete(); reloadLists()
    }

    private fun reloadLists() {
        // A missing file counts as an empty import.
        val imported = importedFile().takeIf { it.exists() }?.readLines()?.toSet() ?: emptySet()
        importedCount.value = imported.size
        Blocklist.reload(Blocklist.parseHosts(custom), imported)
    }

    /** Appelé depuis le worker. */
    fun record(name: String, wasBlocked: Boolean, ms: Long, ok: Boolean) {
        // update retries until its change applies, so counts from parallel worker threads are not
        // lost.
        queries.update { it + 1 }
        if (wasBlocked) blocked.update { it + 1 }
        if (!ok) failures.update { it + 1 }
        // The newest entry goes first and take(120) bounds the history; for example, the 121st
        // record drops the oldest one.
        log.update { (listOf(DnsLog(System.currentTimeMillis(), name, wasBlocked, ms, ok)) + it).take(120) }
    }

    /**
     * Leaves running, error and importedCount untouched.
     */
    fun resetStats() {
        queries.value = 0
        blocked.value = 0
        failures.value = 0
        log.value = emptyList()
    }
}
