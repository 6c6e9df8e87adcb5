/*
 * Holds each composable lambda the app shows as a property of one object, so each is created once
 * when MainContent is first loaded and the same instance is returned on every read. The route
 * lambdas share the shape Navigation Compose expects for a destination's content, an
 * AnimatedContentScope receiver plus the NavBackStackEntry, and each one just calls its screen.
 */
package com.mivilin.starlinkdev

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.mivilin.starlinkdev.ui.AccountScreen
import com.mivilin.starlinkdev.ui.AboutScreen
import com.mivilin.starlinkdev.ui.AdvancedScreen
import com.mivilin.starlinkdev.ui.ControlScreen
import com.mivilin.starlinkdev.ui.DashboardScreen
import com.mivilin.starlinkdev.ui.DevApiScreen
import com.mivilin.starlinkdev.ui.EventsScreen
import com.mivilin.starlinkdev.ui.LabScreen
import com.mivilin.starlinkdev.ui.NetworkScreen
import com.mivilin.starlinkdev.ui.RecorderScreen
import com.mivilin.starlinkdev.ui.SettingsScreen
import com.mivilin.starlinkdev.ui.ShieldScreen
import com.mivilin.starlinkdev.ui.SkyScreen
import com.mivilin.starlinkdev.ui.SourcesScreen

/** Lambdas composables partagées par l'activité principale et ses routes de navigation. */
object MainContent {
    /**
     * Takes no arguments and only calls Root(), so it fits wherever a plain composable block with
     * no receiver is wanted.
     */
    internal val root: @Composable () -> Unit = {
        Root()
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the description is the text
     * accessibility services read out.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
    }

    /**
     * The back stack entry and the animation scope are both ignored, so this screen, like every
     * route below it, gets no navigation arguments from its route.
     */
    internal val dashboard: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        DashboardScreen()
    }

    internal val sky: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SkyScreen()
    }

    internal val network: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        NetworkScreen()
    }

    internal val control: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ControlScreen()
    }

    internal val account: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        AccountScreen()
    }

    internal val shield: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ShieldScreen()
    }

    internal val lab: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        LabScreen()
    }

    internal val sources: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SourcesScreen()
    }

    internal val events: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        EventsScreen()
    }

    internal val settings: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SettingsScreen()
    }

    internal val about: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        AboutScreen()
    }

    internal val advanced: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        AdvancedScreen()
    }

    internal val recorder: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        RecorderScreen()
    }

    /**
     * Follows the same pattern as the routes above, and any new route needs a lambda of exactly
     * this type.
     */
    internal val devApi: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        DevApiScreen()
    }
}
