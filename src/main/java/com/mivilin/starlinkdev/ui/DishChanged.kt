/*
 * Stores a newly entered dish value and clears saved, so each edit counts as unsaved.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState

internal class DishChanged(
    private val dish: MutableState<String?>,
    private val saved: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        dish.value = value
        saved.value = false
    }
}
