/*
 * Labels an event with its time, formatted by the supplied date format, then two spaces and its
 * text.
 */
package com.mivilin.starlinkdev.ui

import com.mivilin.starlinkdev.Event
import java.text.SimpleDateFormat
import java.util.Date

internal class EventLabel(
    private val format: SimpleDateFormat,
) : (Event) -> CharSequence {
    override fun invoke(event: Event): CharSequence {
        return format.format(Date(event.time)) + "  " + event.text
    }
}
