/*
 * Closes the confirmation prompt by setting the shared asking flag to false.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState

internal class CancelAsking(
    private val asking: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        asking.value = false
    }
}
