/*
 * Supplies no controller: invoking it always throws IllegalStateException instead of returning
 * one.
 */
package com.mivilin.starlinkdev.ui

import com.mivilin.starlinkdev.StarlinkController

internal object MissingController : () -> StarlinkController {
    override fun invoke(): StarlinkController {
        throw IllegalStateException("contrôleur absent")
    }
}
