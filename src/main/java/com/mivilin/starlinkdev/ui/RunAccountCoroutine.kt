package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.account.AccountStore
import com.mivilin.starlinkdev.account.jsonToNodes
import com.mivilin.starlinkdev.proto.Node
import kotlinx.coroutines.CoroutineScope

internal class RunAccountCoroutine(
    private val path: MutableState<String>,
    private val store: AccountStore,
    private val active: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val resultTitle: MutableState<String>,
    private val msg: MutableState<String>,
    private val result: MutableState<List<Node>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val name = readActive(active)
        if (name == null) {
            msg.write("✗ Aucun compte choisi")
            return
        }
        val p = path.read()
        writeBusy(busy, true)
        msg.write("")
        try {
            val body = store.fetch(name, p)
            writeResult(result, jsonToNodes(body))
            resultTitle.write(p)
            msg.write("✓ Réponse reçue ($name)")
        } catch (e: Exception) {
            // Échec réseau, HTTP ou JSON : pas de résultat affiché, le message dit pourquoi.
            writeResult(result, null)
            msg.write("✗ ${e.message ?: e.javaClass.simpleName}")
        } finally {
            writeBusy(busy, false)
        }
    }
}
