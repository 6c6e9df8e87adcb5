/*
 * Text-change callback storing each raw input in pingTarget; trimming happens only when pinging.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState

internal class PingTargetChanged(private val pingTarget: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { pingTarget.value = it }
}
