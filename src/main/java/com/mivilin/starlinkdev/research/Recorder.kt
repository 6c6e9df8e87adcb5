package com.mivilin.starlinkdev.research

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import com.mivilin.starlinkdev.model.DishStatus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/** Enregistreur de session : une ligne CSV par état lu tant que l'enregistrement est actif. */
class Recorder(private val app: Application) {
    val recording = MutableStateFlow(false)
    val rows = MutableStateFlow(0)
    val file: File get() = File(app.filesDir, "recordings/session.csv")
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /** Recommence un fichier neuf (en-tête seul). */
    fun start() {
        file.parentFile?.mkdirs()
        file.writeText("time,down_mbps,up_mbps,latency_ms,drop_rate,obstructed,outage_cause\n")
        rows.value = 0
        recording.value = true
    }

    fun stop() { recording.value = false }

    /** Appelé à chaque lecture ; sans effet quand l'enregistrement est arrêté. */
    @Synchronized
    fun record(s: DishStatus) {
        if (!recording.value) return
        file.appendText(String.format(Locale.US, "%s,%.2f,%.2f,%.1f,%.4f,%b,%s\n",
            fmt.format(Date()), s.downMbps, s.upMbps, s.latencyMs, s.dropRate, s.obstructedNow, s.outageCause ?: ""))
        rows.value += 1
    }

    /** Partage du CSV par le FileProvider de l'appli, via le sélecteur du système. */
    fun shareIntent(): Intent {
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).setType("text/csv")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(send, "Exporter l'enregistrement")
    }
}
