/*
 * Body of a confirmed action: it awaits onRun, writes a ✓ message with the value or a ✗ message
 * with the exception text, then clears busy.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RunActionCoroutine(
    private val onRun: suspend () -> Result<String>,
    private val msg: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = onRun()
        val e = r.exceptionOrNull()
        // E.g. success "OK" gives "✓ OK"; a failure whose message is null gives "✗ null".
        val m = if (e == null) "✓ ${r.getOrNull()}" else "✗ ${e.message}"
        msg.value = m
        busy.value = false
    }
}
