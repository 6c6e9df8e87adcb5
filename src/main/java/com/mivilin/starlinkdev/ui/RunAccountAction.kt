/*
 * Starts an account request on the given coroutine scope without blocking the caller. The work
 * goes to RunAccountCoroutine, along with the path, the store, the active account and the states
 * for busy, title, message and result.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.account.AccountStore
import com.mivilin.starlinkdev.proto.Node
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RunAccountAction(
    private val scope: CoroutineScope,
    private val path: MutableState<String>,
    private val store: AccountStore,
    private val active: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val resultTitle: MutableState<String>,
    private val msg: MutableState<String>,
    private val result: MutableState<List<Node>?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = RunAccountCoroutine(path, store, active, busy, resultTitle, msg, result))
    }
}
