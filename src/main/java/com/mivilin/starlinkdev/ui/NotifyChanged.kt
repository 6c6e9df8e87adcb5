/*
 * Applies a new notify toggle value and clears saved, so the change counts as unsaved.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState

internal class NotifyChanged(
    private val notify: MutableState<Boolean>,
    private val saved: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        notify.value = value
        saved.value = false
    }
}
