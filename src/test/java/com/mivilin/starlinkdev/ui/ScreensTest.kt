/*
 * Robolectric end-to-end tests of the sky, control and network screens. online() starts a local
 * DishServer, points the app controller at it and connects from the given tab, then hands the
 * SceneDriver and the server to the test body. The network test uses the built-in simulator
 * instead. Each test checks the texts on screen as well as the controller's state, its event log
 * or the commands the server received. The controller is disconnected after each test.
 */
package com.mivilin.starlinkdev.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.SemanticsProperties.ToggleableState
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState.On
import com.mivilin.starlinkdev.App
import com.mivilin.starlinkdev.MainActivity
import host.DishServer
import host.SceneDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sky, network and control screens as a user runs them, on the stand-in dish or the simulator. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val ctl = (activity.application as App).ctl

    @After
    fun stop() = ctl.disconnect()

    /**
     * The server is closed when the body returns, after the driver has been closed inside it.
     */
    private fun online(tab: String, body: (SceneDriver, DishServer) -> Unit) = DishServer(ctl.schema).use { srv ->
        ctl.dishHost = "127.0.0.1"; ctl.routerHost = "localhost"
        // Settles before clicking, so the tab bar exists.
        SceneDriver(content = activity.composeContent!!).settle().use { body(it.click(tab).click("Se connecter"), srv) }
    }

    /**
     * Destructive actions go through a confirmation dialog, so the click is followed by Confirmer.
     */
    private fun SceneDriver.confirm(button: String) = click(button).click("Confirmer")

    @Test
    fun skyMapResetPositionAndMapIntent() = online("Ciel") { ui, srv ->
        ui.waitText("Cellules observées")
        assertTrue(ui.texts().containsAll(listOf("12.3°", "0.2°", "1.8°", "Part bloquée", "rf")))
        ui.confirm("Réinitialiser la carte").waitText("✓ Commande envoyée")
        // After the reset the map section is gone until the next refresh.
        assertFalse(ui.exists("Cellules observées"))
        // The clear command reached the dish.
        assertTrue("dish_clear_obstruction_map" in srv.commands(DishServer.DISH_GRPC))
        ui.click("Rafraîchir").waitText("Cellules observées")
        ui.click("Récupérer la position du terminal").waitText("48.858400")
        assertTrue(ui.texts().containsAll(listOf("2.294500", "35 m", "± 3.5 m")))
        ui.click("Voir sur une carte")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // A geo: URI, with the position both as the centre and as a labelled query.
        assertEquals("geo:48.8584,2.2945?q=48.8584,2.2945(Antenne)", intent.dataString)
        // Closing the server makes the next position request fail.
        srv.close()
        // The failure message refers the user to the official app.
        ui.click("Récupérer la position du terminal").waitTextContaining("application officielle Starlink")
        // The last position stays on screen after the failure.
        assertTrue(ui.exists("48.858400"))
    }

    @Test
    fun controlStowGpsAndPowerSaveSchedule() = online("Contrôle") { ui, _ ->
        ui.waitText("Début : 1 h").confirm("Ranger l'antenne (stow)").waitText("Redéployer l'antenne")
        // The controller's status label reflects the stow.
        assertEquals("Antenne rangée", ctl.status.value!!.stateLabel)
        assertTrue(ui.exists("✓ Commande envoyée"))
        ui.confirm("Redéployer l'antenne").waitText("Ranger l'antenne (stow)")
        ui.confirm("Désactiver le GPS").waitText("Le GPS de l'antenne est désactivé.")
        // gpsInhibited is nullable; here it must be present and true.
        assertTrue(ctl.status.value!!.gpsInhibited!!)
        // Slider 0 sets the start hour to 5; slider 1 sets the duration to 3 h.
        ui.click("Mise en veille programmée").setProgress(0, 5f).setProgress(1, 3f)
        // Waits on the event log rather than the screen, since that entry shows the schedule was
        // sent.
        ui.confirm("Appliquer le programme").waitFor { ctl.events.value.any { it.text == "Économie d'énergie programmée" } }
        // After leaving the tab and coming back, the screen must still show the applied 5 h start.
        ui.click("Ciel").click("Contrôle").waitText("Début : 5 h")
        // Some toggle on screen, the schedule switch, is on.
        assertTrue(ui.exists("Durée : 3 h") && ui.nodes().any { it.config.getOrNull(ToggleableState) == On })
        val log = ctl.events.value.map { it.text }
        // Each of these commands left an entry in the event log.
        assertTrue(log.containsAll(listOf("Rangement demandé", "Redéploiement demandé", "GPS désactivé")))
    }

    @Test
    fun networkRenamePingTraceAndFirewall(): Unit = SceneDriver(content = activity.composeContent!!).settle().use { ui ->
        ui.click("Réseau").click("Simulateur").waitText("TV salon")
        assertTrue(ui.texts().containsAll(listOf("2.4GHz", "192.168.1.20 · aa:bb:cc:00:00:03")))
        // One client's signal, link rates and traffic totals, all on one line.
        assertTrue(ui.exists("-63 dBm · ↓ 433 Mb/s · ↑ 300 Mb/s · 20.5 Go reçus · 40 Mo envoyés"))
        // Renaming replaces the old name everywhere on screen.
        ui.click("TV salon").type("Nouveau nom", "Télé").click("Renommer").waitText("Télé")
        assertFalse(ui.exists("TV salon"))
        // Invokes the click action of the last clickable node whose text is exactly Ping,
        // bypassing hit testing.
        val ping = { ui.nodes().last { OnClick in it.config && it.config.getOrNull(Text)?.map { t -> t.text } == listOf("Ping") }.config[OnClick].action!!() }
        ui.type("Ping target", "8.8.8.8"); ping()
        ui.waitTextContaining("ping 8.8.8.8 — rtt avg ")
        // Exactly one ping result with zero loss is shown.
        assertTrue(ui.textsContaining(" ms, loss 0%").size == 1)
        // A blank target falls back to 1.1.1.1.
        ui.type("Ping target", " "); ping()
        ui.waitTextContaining("ping 1.1.1.1 — rtt avg ")
        // The traceroute moves from running to completed.
        ui.click("Run traceroute").waitText("running").waitText("completed target reached")
        // Four hop lines, recognised by a space, one digit, two spaces and a digit at the start.
        assertEquals(4, ui.textsContaining(" ms").count { it.contains(Regex("^ \\d  \\d")) })
        // The firewall rules read back include the loopback accept rule.
        ui.click("Lire les règles").waitTextContaining("-A INPUT -i lo -j ACCEPT")
        Unit
    }
}
