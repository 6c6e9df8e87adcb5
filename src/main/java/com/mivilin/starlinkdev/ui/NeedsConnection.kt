/*
 * Gates a screen on the connection state. When conn is Online, it lays content out in a scrolling
 * column and returns. Otherwise it shows the state message, the connect and simulator buttons, and
 * any probe results, using the same column layout. Both paths read ctl.conn, so the screen
 * switches over by itself whenever the state changes.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mivilin.starlinkdev.Conn

/**
 * Écran qui exige une connexion : hors ligne, montre l'état, les boutons de connexion et les
 * sondes ; une fois en ligne, déroule [content] dans une colonne défilante.
 */
@Composable
fun NeedsConnection(content: @Composable ColumnScope.() -> Unit) {
    val ctl = LocalCtl.current
    val conn by ctl.conn.collectAsStateWithLifecycle()
    val probes by ctl.probes.collectAsStateWithLifecycle()
    val column = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    if (conn is Conn.Online) {
        Column(column, verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
        // Without this return, the offline panel would also be drawn below the content.
        return
    }
    Column(column, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Panel("Connexion") {
            // conn is a delegated property, so it is bound to c in order to smart-cast to Failed
            // and read its message.
            when (val c = conn) {
                is Conn.Failed -> Text(c.message, color = Red)
                Conn.Connecting -> Text("Connexion en cours…", color = Muted)
                else -> Text("Non connecté à l'antenne.", color = Muted)
            }
            // Disabled only while Connecting; after Failed or Idle both buttons stay enabled for a
            // retry. connect(true) is the simulator path, which MainActivityTest expects to come
            // online with the labels "Simulateur · antenne" and "Simulateur · routeur".
            Button({ ctl.connect() }, Modifier.fillMaxWidth(), enabled = conn != Conn.Connecting) { Text("Se connecter") }
            OutlinedButton({ ctl.connect(true) }, Modifier.fillMaxWidth(), enabled = conn != Conn.Connecting) { Text("Simulateur") }
        }
        if (probes.isNotEmpty()) Panel("Sondes") {
            // A passing probe shows "✓ 12 ms", a failed one "✗" followed by its detail.
            probes.forEach { p -> KV(p.label, if (p.ok) "✓ ${p.ms} ms" else "✗ ${p.detail}", if (p.ok) Green else Red) }
        }
    }
}
