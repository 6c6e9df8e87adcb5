/*
 * Runs one account API request as a suspend function. It reads the active account and path,
 * fetches with AccountStore, turns the JSON into Nodes, and writes the result, title and message
 * into the shared Compose states. Without an account, it only sets an error message and leaves
 * busy and the previous result as they were.
 */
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
        val name = active.value
        if (name == null) {
            msg.value = "✗ Aucun compte choisi"
            return
        }
        // The path is read once, so the title names the path actually fetched even if the field
        // changes during the request.
        val p = path.value
        busy.value = true
        msg.value = ""
        try {
            val body = store.fetch(name, p)
            result.value = jsonToNodes(body)
            resultTitle.value = p
            msg.value = "✓ Réponse reçue ($name)"
        } catch (e: Exception) {
            // Échec réseau, HTTP ou JSON : pas de résultat affiché, le message dit pourquoi.
            result.value = null
            msg.value = "✗ ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Runs after success and failure alike, re-enabling whatever waits on busy.
            busy.value = false
        }
    }
}
