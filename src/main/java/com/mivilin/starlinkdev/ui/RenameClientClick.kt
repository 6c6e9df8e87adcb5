package com.mivilin.starlinkdev.ui

import androidx.compose.runtime.MutableState
import com.mivilin.starlinkdev.model.WifiClientItem

/** Ouvre la boîte de renommage d'un appareil, pré-remplie avec son nom actuel. */
internal class RenameClientClick(
    private val client: WifiClientItem,
    private val renaming: MutableState<WifiClientItem?>,
    private val newName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The edit text starts as the current name. A non-null renaming is what marks the dialog
        // as open.
        newName.value = client.name
        renaming.value = client
    }
}
