package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.protobuf.Descriptors

// List item holding the summary panel of the schema's commands.
internal class CapabilitiesPanelItem(private val fields: List<Descriptors.FieldDescriptor>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The scope parameter is unused; the panel content runs in the Panel's column scope,
        // passed as this.
        Panel("Ce que le schéma officiel sait faire") { CapabilitiesPanelContent(fields)(this) }
    }
}
