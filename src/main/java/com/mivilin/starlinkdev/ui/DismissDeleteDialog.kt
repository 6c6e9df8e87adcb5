/*
 * Closes the delete confirmation by clearing confirmDelete, leaving the account untouched.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState

internal class DismissDeleteDialog(
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
    }
}
