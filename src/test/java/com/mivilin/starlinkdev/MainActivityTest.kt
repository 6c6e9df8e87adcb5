/*
 * Robolectric tests of the app shell. MainActivity opens on the dashboard, each bottom tab shows
 * its title, Back from the journal returns to the screen it was opened from, and the simulator
 * button brings the dashboard online. Each test gets a fresh activity and disconnects afterwards.
 */
package com.mivilin.starlinkdev

import host.SceneDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Start and shell: MainActivity as Android starts it, its tabs, a "Plus" entry, back, the simulator. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun ui() = SceneDriver(content = activity.composeContent!!).settle()

    @After
    fun stop() = (activity.application as App).ctl.disconnect()

    @Test
    fun opensOnDashboardAndNavigatesTabsPlusAndBack() = ui().use { ui ->
        assertTrue(ui.exists("Tableau de bord"))
        // The loop ends on Accueil, so the last check confirms the way back to the dashboard.
        for ((tab, title) in listOf("Ciel" to "Ciel et pointage", "Réseau" to "Réseau local",
            "Contrôle" to "Contrôle de l'antenne", "Plus" to "Outils et réglages", "Accueil" to "Tableau de bord")) {
            ui.click(tab)
            assertTrue(title, ui.exists(title))
        }
        ui.click("Plus").click("Journal")
        assertTrue(ui.exists("Aucun événement pour le moment."))
        ui.click("Retour")
        // Back from the journal is expected to land on the screen listing "Labo de recherche",
        // reached through Plus.
        assertTrue(ui.exists("Labo de recherche"))
    }

    @Test
    fun simulatorButtonBringsTheDashboardOnline() = ui().use { ui ->
        ui.click("Simulateur").waitText("En ligne")
        val conn = (activity.application as App).ctl.conn.value
        // The flag is true for the simulator, and the labels name the simulated dish and router
        // instead of gRPC endpoints.
        assertEquals(Conn.Online(true, "Simulateur · antenne", "Simulateur · routeur"), conn)
        assertTrue(ui.texts().containsAll(listOf("Descendant", "Montant", "Latence", "Pertes", "Matériel", "rev3_proto2")))
    }
}
