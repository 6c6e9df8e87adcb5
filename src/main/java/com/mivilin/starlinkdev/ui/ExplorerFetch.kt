package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.proto.Node
import com.mivilin.starlinkdev.proto.toNodes
import kotlinx.coroutines.CancellationException

// Reads one field from the dish and shows it as a node tree; a failure goes to err.
internal suspend fun explorerFetch(
    controller: StarlinkController,
    name: String,
    nodes: MutableState<List<Node>?>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val resp = controller.rawRead(name)
        nodes.value = resp.toNodes()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The message may be null, which clears err rather than setting it.
        err.value = e.message
    }
    // Runs after both success and a caught failure, so the busy state always clears; a
    // cancellation bypasses it.
    busy.value = false
}
