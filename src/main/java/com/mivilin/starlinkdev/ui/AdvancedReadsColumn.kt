/*
 * Shows each advanced read as a clickable entry; a click launches run in the given scope, which
 * marks the field busy, calls controller.rawRead and stores the parsed node tree or the error text
 * in results and the response bytes in raw, keyed by field. The composable reads those shared
 * states back to draw a spinner on the busy entry and a result panel under each read that has
 * finished. All entries are disabled while busy holds a field, and hex switches panels from the
 * stored tree to a dump of the stored bytes.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivilin.starlinkdev.StarlinkController
import com.mivilin.starlinkdev.proto.Node
import com.mivilin.starlinkdev.proto.WireReader
import com.mivilin.starlinkdev.proto.hexDumpOf
import com.mivilin.starlinkdev.proto.toNode
import com.mivilin.starlinkdev.proto.toNodes
import com.mivilin.starlinkdev.research.AdvRead
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Advanced research reads.
 *
 * Each item fires its read on click while no other read is busy; the response shows as a
 * proto tree, or as a hex dump of the raw bytes when [hex] is set.
 */
@Composable
internal fun ColumnScope.AdvancedReadsColumn(
    reads: List<AdvRead>,
    busy: MutableState<String?>,
    scope: CoroutineScope,
    controller: StarlinkController,
    results: MutableState<Map<String, Pair<List<Node>?, String?>>>,
    raw: MutableState<Map<String, ByteArray>>,
    hex: MutableState<Boolean>,
) {
    reads.forEach { r ->
        Column(
            Modifier.fillMaxWidth().clickable(enabled = busy.value == null) {
                // busy is set inside run, not here, so the entry is disabled only once the
                // launched coroutine starts.
                scope.launch { run(controller, busy, results, raw, r.field) }
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top) {
                Text(r.label, fontWeight = FontWeight.Medium)
                // busy holds the field of the read in flight, so only that entry shows the
                // spinner.
                if (busy.value == r.field) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                }
            }
            Text(r.help, color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        // An entry exists only after a read of this field has finished, whether it succeeded or
        // failed.
        val got = results.value[r.field]
        if (got != null) {
            val (nodes, err) = got
            Panel { PanelBody(nodes, err, hex.value, raw.value[r.field]) }
        }
        HorizontalDivider(color = Surf2)
    }
}

@Composable
private fun PanelBody(nodes: List<Node>?, err: String?, hex: Boolean, raw: ByteArray?) {
    if (err != null) Text(err, color = Red, style = MaterialTheme.typography.bodySmall)
    // Hex mode ignores nodes and rebuilds the tree from the stored bytes. If no bytes were ever
    // stored, it shows only the error, if any.
    if (hex) {
        raw?.let {
            Text(hexDumpOf(it), fontFamily = FontFamily.Monospace, fontSize = 10.sp)
            NodeTree(WireReader.read(it).map { f -> f.toNode() })
        }
    } else if (nodes != null) {
        // A successful read with no fields gives an empty list, shown as a short message rather
        // than an empty tree.
        if (nodes.isEmpty()) Text("Réponse vide.", color = Muted) else NodeTree(nodes)
    }
}

/** Lit [field] par rawRead : garde l'arbre (ou l'erreur) et les octets bruts de la réponse. */
private suspend fun run(
    controller: StarlinkController,
    busy: MutableState<String?>,
    results: MutableState<Map<String, Pair<List<Node>?, String?>>>,
    raw: MutableState<Map<String, ByteArray>>,
    field: String,
) {
    busy.value = field
    try {
        val resp = controller.rawRead(field)
        // Adding to the map builds a new map and replaces any earlier result for the field.
        // Assigning it to the state is what triggers recomposition.
        results.value += field to (resp.toNodes() to null)
        raw.value += field to resp.toByteArray()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // raw is left untouched here, so after a failure hex mode shows the error above the bytes
        // of the last successful read of the field.
        results.value += field to (null to (e.message ?: e.javaClass.simpleName))
    }
    // This clears the spinner and re-enables every entry.
    busy.value = null
}
