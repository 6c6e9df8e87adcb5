/*
 * Fills the summary panel's column with four label-value lines and a closing note.
 * CapabilitiesPanelItem calls it inside Panel and passes that panel's column scope.
 */
package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.google.protobuf.Descriptors
import com.mivilin.starlinkdev.net.Safety

// Summary of the schema's commands, counted by how the app treats them.
internal class CapabilitiesPanelContent(private val fields: List<Descriptors.FieldDescriptor>) {
    @Composable
    operator fun invoke(
        panel: ColumnScope,
    ) {
        // Both counts match on the field name alone, one through the readOnly predicate and one
        // through membership in blocked.
        val readOnly = fields.count { Safety.readOnly(it.name) }
        val blocked = fields.count { Safety.blocked.contains(it.name) }
        KV("Commandes connues", fields.size.toString())
        KV("Lecture seule (explorateur)", readOnly.toString(), Green)
        KV("Bloquées par l'appli", blocked.toString(), Red)
        // The remainder is worked out from the totals rather than counted, so with 40 fields, 12
        // read-only and 5 blocked, this line shows 23.
        KV("Autres commandes", (fields.size - readOnly - blocked).toString(), Amber)
        Text(
            "Schéma extrait de l'antenne par reflection. Une commande présente ici n'est " +
                "pas forcément acceptée par votre firmware : testez-la dans l'explorateur.",
            color = Muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
