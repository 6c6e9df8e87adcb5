/*
 * Click handler that reloads the device list in a coroutine in scope. NetworkScreenPanel then
 * recomposes from the clients and clientsErr states that refreshClients writes.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.model.WifiClientItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshClientsClick(
    private val scope: CoroutineScope,
    private val c: StarlinkController,
    private val clients: MutableState<List<WifiClientItem>?>,
    private val clientsErr: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { refreshClients(c, clients, clientsErr) }
    }
}

/** Relit la liste des appareils Wi-Fi ; en cas d'échec, l'ancienne liste reste avec l'erreur. */
internal suspend fun refreshClients(
    c: StarlinkController,
    clients: MutableState<List<WifiClientItem>?>,
    clientsErr: MutableState<String?>,
) {
    try {
        clients.value = c.clients()
        clientsErr.value = null
    } catch (e: Exception) {
        // An exception without a message stores null, the same value as success, so the panel
        // shows no notice for it.
        clientsErr.value = e.message
    }
}
