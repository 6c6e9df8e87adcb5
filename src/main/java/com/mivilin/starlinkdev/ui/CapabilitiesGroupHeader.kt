/*
 * Renders one group heading in the lazy command list. The class is built from the group's name and
 * its field descriptors, then called like a composable function.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.protobuf.Descriptors

// Header line of a command group, with the number of commands in it.
internal class CapabilitiesGroupHeader(
    private val group: String,
    private val fields: List<Descriptors.FieldDescriptor>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The count is just the list size, so a group "Status" with 4 fields reads "Status (4)".
        // The top padding spaces the heading from the previous group's rows.
        Text(
            "$group (${fields.size})",
            Modifier.padding(top = 10.dp),
            color = Cyan,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
