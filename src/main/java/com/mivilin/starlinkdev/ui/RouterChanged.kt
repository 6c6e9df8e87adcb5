/*
 * Stores a newly entered router value and clears saved, so each edit counts as unsaved.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState

internal class RouterChanged(
    private val router: MutableState<String?>,
    private val saved: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        router.value = value
        saved.value = false
    }
}
