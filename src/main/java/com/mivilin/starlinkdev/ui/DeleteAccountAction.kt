/*
 * Deletes the active account and resets the account screen's shared state to match what remains in
 * the store.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.account.AccountStore
import com.mivilin.starlinkdev.proto.Node

internal class DeleteAccountAction(
    private val store: AccountStore,
    private val active: MutableState<String?>,
    private val names: MutableState<List<String>>,
    private val result: MutableState<List<Node>?>,
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val s = active.value
        if (s != null) {
            store.delete(s)
        }
        // Names are reread after deletion, and the first remaining one becomes active (null when
        // none remain); the old result is cleared and the dialog closes.
        names.value = store.names()
        active.value = names.value.firstOrNull()
        result.value = null
        confirmDelete.value = false
    }
}
