package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.mivilin.starlinkdev.account.AccountStore
import com.mivilin.starlinkdev.proto.Node

// Écran « Compte » : comptes enregistrés (nom, adresse de l'API, jeton de session collé), choix du
// compte actif, suppression confirmée, et requêtes en lecture affichées en arbre.

/** Requêtes prêtes à l'emploi : libellé, chemin. */
private val PRESETS = listOf(
    "Lignes de service" to "api/v1/service-lines",
    "Facturation" to "api/v1/billing",
    "Pannes" to "api/v1/outages",
    "Tickets" to "api/v1/tickets",
)

@Composable
fun AccountScreen() {
    val ctx = LocalContext.current
    val store = remember { AccountStore(ctx.applicationContext) }
    val scope = rememberCoroutineScope()
    val names = remember { mutableStateOf(store.names()) }
    val active = remember { mutableStateOf<String?>(names.value.firstOrNull()) }
    val confirmDelete = remember { mutableStateOf(false) }
    val path = remember { mutableStateOf(PRESETS[0].second) }
    val busy = remember { mutableStateOf(false) }
    val resultTitle = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<List<Node>?>(null) }
    // Formulaire d'ajout, local à l'écran.
    var newName by remember { mutableStateOf("") }
    var newUrl by remember { mutableStateOf("https://api.starlink.com") }
    var newToken by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Panel("Comptes") {
            if (names.value.isEmpty()) Text("Aucun compte enregistré.", color = Muted)
            names.value.forEach { n ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = n == active.value, onClick = { active.value = n })
                    Text(n)
                }
            }
            OutlinedTextField(newName, { newName = it }, label = { Text("Nom du compte") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(newUrl, { newUrl = it }, label = { Text("Adresse de l'API") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                newToken, { newToken = it }, label = { Text("Jeton de session") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "Collez le jeton de session copié depuis votre navigateur connecté ; aucun mot de passe n'est jamais demandé ni enregistré.",
                style = MaterialTheme.typography.bodySmall, color = Muted,
            )
            Button(
                {
                    val n = newName.trim()
                    store.save(n, newUrl.trim(), newToken.trim())
                    names.value = store.names()
                    active.value = n
                    newName = ""
                    newToken = ""
                },
                enabled = newName.isNotBlank() && newToken.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Ajouter") }
            OutlinedButton(
                { confirmDelete.value = true },
                enabled = active.value != null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Supprimer le compte", color = Red) }
        }
        Panel("Requête") {
            // Deux boutons prédéfinis par ligne ; chacun remplit le chemin.
            PRESETS.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { (label, p) ->
                        OutlinedButton({ path.value = p }, modifier = Modifier.weight(1f)) { Text(label) }
                    }
                }
            }
            OutlinedTextField(path.value, { path.value = it }, label = { Text("Chemin") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(
                RunAccountAction(scope, path, store, active, busy, resultTitle, msg, result),
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Lancer") }
            if (msg.value.isNotEmpty()) {
                Text(msg.value, color = if (msg.value.startsWith("✓")) Green else Red, style = MaterialTheme.typography.bodySmall)
            }
        }
        result.value?.let { nodes ->
            Panel(resultTitle.value) { NodeTree(nodes) }
        }
    }

    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = DismissDeleteDialog(confirmDelete),
            title = { Text("Supprimer le compte") },
            text = { Text("Le compte « ${active.value} » et son jeton seront effacés de cet appareil.") },
            confirmButton = {
                TextButton(DeleteAccountAction(store, active, names, result, confirmDelete)) { Text("Supprimer", color = Red) }
            },
            dismissButton = { TextButton(DismissDeleteDialog(confirmDelete)) { Text("Annuler") } },
        )
    }
}
