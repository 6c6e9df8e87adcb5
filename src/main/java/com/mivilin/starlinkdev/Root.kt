package com.mivilin.starlinkdev

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.mivilin.starlinkdev.ui.Bg
import com.mivilin.starlinkdev.ui.LocalCtl
import com.mivilin.starlinkdev.ui.MoreScreen
import com.mivilin.starlinkdev.ui.StarlinkTheme
import com.mivilin.starlinkdev.ui.Surf

/** Les cinq onglets du bas : route, libellé, icône. */
private val TABS = listOf(
    Triple("dashboard", "Accueil", Icons.Filled.Home),
    Triple("sky", "Ciel", Icons.Filled.LocationOn),
    Triple("network", "Réseau", Icons.Filled.Share),
    Triple("control", "Contrôle", Icons.Filled.Settings),
    Triple("more", "Plus", Icons.Filled.Menu),
)

private val TITLES = mapOf(
    "dashboard" to "Tableau de bord", "sky" to "Ciel et pointage", "network" to "Réseau local",
    "control" to "Contrôle de l'antenne", "more" to "Outils et réglages", "account" to "Compte Starlink",
    "shield" to "Shield DNS", "lab" to "Labo de recherche", "sources" to "Sources open source",
    "events" to "Journal", "settings" to "Réglages", "about" to "À propos et sécurité",
    "advanced" to "Recherche avancée", "recorder" to "Enregistreur de session", "devapi" to "API locale",
)

/** Racine de l'interface : thème, contrôleur partagé, barre de titre, onglets et navigation. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Root() {
    val ctl = (LocalContext.current.applicationContext as App).ctl
    StarlinkTheme {
        CompositionLocalProvider(LocalCtl provides ctl) {
            val nav = rememberNavController()
            val entry by nav.currentBackStackEntryAsState()
            val route = entry?.destination?.route ?: "dashboard"
            val onTab = TABS.any { it.first == route }
            Scaffold(
                containerColor = Bg,
                topBar = {
                    TopAppBar(
                        title = { Text(TITLES[route] ?: "Starlink Dev") },
                        navigationIcon = { if (!onTab) IconButton(onClick = { nav.popBackStack() }, content = MainContent.backIcon) },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = Surf),
                    )
                },
                bottomBar = {
                    NavigationBar(containerColor = Surf) {
                        TABS.forEach { (r, label, icon) ->
                            NavigationBarItem(
                                selected = r == route,
                                onClick = { nav.navigate(r) { popUpTo("dashboard"); launchSingleTop = true } },
                                icon = { Icon(icon, contentDescription = null) },
                                label = { Text(label) },
                            )
                        }
                    }
                },
            ) { pad ->
                NavHost(nav, startDestination = "dashboard", modifier = Modifier.padding(pad)) {
                    composable("dashboard", content = MainContent.dashboard)
                    composable("sky", content = MainContent.sky)
                    composable("network", content = MainContent.network)
                    composable("control", content = MainContent.control)
                    composable("account", content = MainContent.account)
                    composable("shield", content = MainContent.shield)
                    composable("lab", content = MainContent.lab)
                    composable("sources", content = MainContent.sources)
                    composable("events", content = MainContent.events)
                    composable("settings", content = MainContent.settings)
                    composable("about", content = MainContent.about)
                    composable("advanced", content = MainContent.advanced)
                    composable("recorder", content = MainContent.recorder)
                    composable("devapi", content = MainContent.devApi)
                    composable("more") { MoreScreen(go = nav::navigate) }
                }
            }
        }
    }
}
