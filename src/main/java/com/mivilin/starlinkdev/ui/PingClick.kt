/*
 * Click handler that launches pingAndReport in scope and returns at once. Each click starts its
 * own coroutine, and the last one to finish sets pingOut.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.StarlinkController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PingClick(
    private val scope: CoroutineScope,
    private val c: StarlinkController,
    private val pingOut: MutableState<String>,
    private val pingTarget: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { pingAndReport(c, pingOut, pingTarget) }
    }
}
