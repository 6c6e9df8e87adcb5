/*
 * Builds the research screen as one lazy list with three parts. First come the request schema's
 * fields, sorted by name and grouped by the text before their first underscore; then a read-only
 * explorer; then a tree of every schema message type. Fields, groups and type nodes are computed
 * once with remember. The explorer keeps its command name, result nodes, error and busy flag in
 * MutableStates, which the button resets and hands to explorerFetch inside a coroutine launched
 * from the screen's scope.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.protobuf.Descriptors
import com.mivilin.starlinkdev.proto.Node
import kotlinx.coroutines.launch

/** Labo : capacités du schéma, commandes par famille, explorateur de lectures, types. */
@Composable
fun LabScreen() {
    val ctl = LocalCtl.current
    val scope = rememberCoroutineScope()
    val fields = remember { ctl.schema.request.fields.sortedBy { it.name } }
    // Familles par préfixe de nom : dish_, wifi_, get_, …
    val groups = remember { fields.groupBy { it.name.substringBefore('_') } }
    val types = remember { ctl.schema.messageTypes().map { d -> Node(d.name, "${d.fields.size} champs", d.fields.map { typeNode(it) }) } }
    val name = remember { mutableStateOf("get_status") }
    val nodes = remember { mutableStateOf<List<Node>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { CapabilitiesPanelItem(fields)(this) }
        groups.forEach { (group, fs) ->
            item { CapabilitiesGroupHeader(group, fs)(this) }
            items(fs.size, contentType = CapabilitiesItemContentType(CapabilitiesNoContentType, fs)) { CapabilitiesItemContent(fs)(this, it) }
        }
        item {
            Panel("Explorateur (lectures seules)") {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Commande à lire") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Button({
                    // Clearing the previous result and error first keeps old output from showing
                    // beside the new request; the button stays disabled until busy turns false
                    // again.
                    busy.value = true; nodes.value = null; err.value = null
                    // Trimming keeps stray spaces typed around the name out of the command that is
                    // read.
                    scope.launch { explorerFetch(ctl, name.value.trim(), nodes, err, busy) }
                }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Lire") }
                err.value?.let { Text(it, color = Red, style = MaterialTheme.typography.bodySmall) }
                // null means there is nothing to show yet; an empty list is a reply that came back
                // with no content.
                nodes.value?.let { if (it.isEmpty()) Text("Réponse vide.", color = Muted) else NodeTree(it) }
            }
        }
        item { Panel("Types du schéma (${types.size})") { NodeTree(types) } }
    }
}

private fun typeNode(f: Descriptors.FieldDescriptor): Node {
    // messageType / enumType lèvent une exception pour les autres types de champ.
    val type = when (f.javaType) {
        Descriptors.FieldDescriptor.JavaType.MESSAGE -> f.messageType.name
        Descriptors.FieldDescriptor.JavaType.ENUM -> f.enumType.name
        else -> f.type.name.lowercase()
    }
    // The label is the field number, an optional "repeated " and the type: a repeated field 3 of
    // message type Foo gives "3 · repeated Foo", and an int32 field gives "int32".
    return Node(f.name, "${f.number} · ${if (f.isRepeated) "repeated " else ""}$type")
}
