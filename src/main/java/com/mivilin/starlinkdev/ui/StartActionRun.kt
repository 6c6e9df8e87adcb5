/*
 * Confirms an action: it closes the prompt, marks busy, then launches RunActionCoroutine on the
 * scope to run it and report.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartActionRun(
    private val scope: CoroutineScope,
    private val asking: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val onRun: suspend () -> Result<String>,
    private val msg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // busy is set before launch so the UI shows work at once; the coroutine resets it when
        // onRun returns.
        asking.value = false
        busy.value = true
        scope.launch(block = RunActionCoroutine(onRun, msg, busy))
    }
}
