/*
 * Builds the dish control screen inside NeedsConnection, with antenna and GPS panels and a
 * power-save schedule editor. The schedule is held in three remembered states that start as off,
 * hour 0 and 6 hours. Once the screen enters composition, they are overwritten from the dish
 * configuration. The switch and sliders write to those states through setter objects, and the
 * apply action passes all three to powerSaveApply with the controller.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mivilin.starlinkdev.proto.bool
import com.mivilin.starlinkdev.proto.int

@Composable
fun ControlScreen() {
    // Commandes de l'antenne ; le programme d'économie d'énergie part de la configuration lue.
    NeedsConnection {
        val ctl = LocalCtl.current
        val status by ctl.status.collectAsStateWithLifecycle()
        val psOn = remember { mutableStateOf(false) }
        val psStart = remember { mutableFloatStateOf(0f) }
        val psHours = remember { mutableFloatStateOf(6f) }
        // Runs once per entry into composition (Unit key); if fetching the config throws,
        // runCatching yields null and the defaults stay.
        LaunchedEffect(Unit) {
            runCatching { ctl.dishConfig() }.getOrNull()?.let { c ->
                psOn.value = c.bool("power_save_mode") == true
                // The config stores minutes and the slider shows hours, e.g. 540 becomes 9.0; a
                // missing start means hour 0.
                psStart.floatValue = (c.int("power_save_start_minutes") ?: 0) / 60f
                // A missing duration falls back to 360 minutes (6 h); the result is clamped to
                // 1–12, so 900 minutes gives 15 and then 12.
                psHours.floatValue = ((c.int("power_save_duration_minutes") ?: 360) / 60f).coerceIn(1f, 12f)
            }
        }
        Panel("Antenne") { ControlPanelActions(status, ctl) }
        Panel("GPS") { ControlPanelGps(status, ctl) }
        Panel("Économie d'énergie") {
            val onSwitch = PowerSaveOnSetter(psOn)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Mise en veille programmée", Modifier.weight(1f))
                Switch(psOn.value, onSwitch)
            }
            Text("Début : ${psStart.floatValue.toInt()} h", color = Muted)
            // With steps = 22, the 0–23 range snaps to 24 whole-hour positions, matching the toInt
            // label.
            Slider(psStart.floatValue, PowerSaveStartSetter(psStart), valueRange = 0f..23f, steps = 22)
            Text("Durée : ${psHours.floatValue.toInt()} h", color = Muted)
            // steps = 10 gives 12 positions, one per whole hour from 1 to 12.
            Slider(psHours.floatValue, PowerSaveHoursSetter(psHours), valueRange = 1f..12f, steps = 10)
            ActionButton("Appliquer le programme", "Le programme d'économie d'énergie sera envoyé à l'antenne.") {
                powerSaveApply(ctl, psOn, psStart, psHours)
            }
        }
    }
}
