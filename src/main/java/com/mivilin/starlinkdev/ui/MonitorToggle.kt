/*
 * Turns background monitoring on or off from a toggle, keeping the UI flag, the controller's
 * monitor property and MonitorService in step.
 */
package com.mivilin.starlinkdev.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.mivilin.starlinkdev.MonitorService
import com.mivilin.starlinkdev.StarlinkController

internal class MonitorToggle(
    private val controller: StarlinkController,
    private val context: Context,
    private val mon: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        mon.value = value
        controller.monitor = value
        val intent = Intent(context, MonitorService::class.java)
        // Turning on starts the service as a foreground service; turning off sends the same
        // service an intent carrying ACTION_STOP through startService.
        if (value) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent.setAction(MonitorService.ACTION_STOP))
        }
    }
}
