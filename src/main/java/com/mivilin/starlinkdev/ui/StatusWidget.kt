/*
 * Home-screen widget showing dish state, download, upload and latency cached in the "widget"
 * SharedPreferences. push saves a status with a timestamp, then calls onUpdate on a fresh provider
 * instance for every placed widget. onUpdate reads the cache back into a RemoteViews per widget
 * id, falling back to placeholders for missing keys. It also makes a tap on the widget open
 * MainActivity.
 */
package com.mivilin.starlinkdev.ui

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViews
import com.mivilin.starlinkdev.MainActivity
import com.mivilin.starlinkdev.R
import com.mivilin.starlinkdev.model.DishStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Home-screen widget. It never touches the network itself — the app pushes
 * the values it already has via [push].
 */
class StatusWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val p = prefs(ctx)
        for (id in ids) {
            val v = RemoteViews(ctx.packageName, R.layout.widget_status)
            // Missing keys mean push has never run, so placeholders are shown instead of values.
            v.setTextViewText(R.id.w_state, p.getString("state", "Non connecté"))
            v.setTextViewText(R.id.w_down, "↓ ${p.getString("down", "—")} Mb/s")
            v.setTextViewText(R.id.w_up, "↑ ${p.getString("up", "—")} Mb/s")
            v.setTextViewText(R.id.w_ping, "${p.getString("ping", "—")} ms")
            // 0 marks that no push has happened yet; otherwise, for example, a push at 14:05:09
            // shows "Mis à jour 14:05:09".
            val ts = p.getLong("ts", 0L)
            v.setTextViewText(
                R.id.w_updated,
                if (ts > 0) "Mis à jour ${fmt.format(Date(ts))}" else "Ouvrez l'appli pour actualiser",
            )
            // The same request code and intent are used for every widget, so all widgets share one
            // PendingIntent that opens MainActivity.
            val open = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The click is bound to the view with id android.R.id.background in widget_status.
            v.setOnClickPendingIntent(android.R.id.background, open)
            mgr.updateAppWidget(id, v)
        }
    }

    companion object {
        private val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("widget", Context.MODE_PRIVATE)

        /** Stores the latest status and repaints any placed widgets. */
        fun push(ctx: Context, s: DishStatus) {
            // apply updates the in-memory preferences immediately and writes to disk later, so the
            // onUpdate call below already reads these values.
            prefs(ctx).edit()
                .putString("state", s.stateLabel)
                .putString("down", fmtMbps(s.downMbps))
                .putString("up", fmtMbps(s.upMbps))
                .putString("ping", String.format("%.0f", s.latencyMs))
                .putLong("ts", System.currentTimeMillis())
                .apply()
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, StatusWidget::class.java))
            // onUpdate is called directly rather than through a broadcast, and with no placed
            // widgets only the cache is updated.
            if (ids.isNotEmpty()) StatusWidget().onUpdate(ctx, mgr, ids)
        }
    }
}
