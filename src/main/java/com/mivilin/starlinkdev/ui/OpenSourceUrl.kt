/*
 * Opens the source's url with an ACTION_VIEW intent, starting the activity from the held context.
 */
package com.mivilin.starlinkdev.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenSourceUrl(
    private val context: Context,
    private val source: Source,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.url)))
    }
}
