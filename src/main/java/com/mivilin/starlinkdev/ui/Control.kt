package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.Composable

@Composable
fun ControlScreen() {
    // The content lambda is empty, so the screen shows only what NeedsConnection itself draws.
    NeedsConnection { }
}
