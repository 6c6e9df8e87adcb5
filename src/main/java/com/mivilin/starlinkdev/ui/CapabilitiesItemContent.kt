/*
 * Draws the row for one field descriptor of the command list. It picks the descriptor by index,
 * prints its number and name in monospace, and tags it by checking its name against Safety.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.google.protobuf.Descriptors
import com.mivilin.starlinkdev.net.Safety

// One command row: field number and name, tagged blocked, read-only or command.
internal class CapabilitiesItemContent(private val items: List<Descriptors.FieldDescriptor>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, since an index outside that range throws
        // IndexOutOfBoundsException.
        val f = items[index]
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f lets the name take the free width and wrap, which keeps the tag at the
            // right edge.
            Text(
                "${f.number}  ${f.name}",
                Modifier.weight(1f),
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
            )
            when {
                // Blocked is tested first, so a name that is both blocked and read-only shows the
                // red "bloquée" tag.
                f.name in Safety.blocked -> Tag("bloquée", Red)
                Safety.readOnly(f.name) -> Tag("lecture", Green)
                else -> Tag("commande", Amber)
            }
        }
    }
}
