/*
 * End-to-end Robolectric tests of the research screens. Each test builds the activity, reuses the
 * App controller, drives the UI through SceneDriver and disconnects the controller afterwards. One
 * test runs the lab screen on the built-in simulator and checks its command counts and reads. One
 * calls rawRead directly to check in what order refusal and the connection check happen. The last
 * points the controller at a local DishServer and checks which gRPC commands the advanced screen
 * sends, and in what order.
 */
package com.mivilin.starlinkdev.research

import com.mivilin.starlinkdev.App
import com.mivilin.starlinkdev.MainActivity
import com.mivilin.starlinkdev.net.StarlinkException
import host.DishServer
import host.SceneDriver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Plus → Labo de recherche and Recherche avancée, against the simulator and the stand-in dish. */
@RunWith(RobolectricTestRunner::class)
class LabAdvancedTest {
    /**
     * Building the activity runs its setup, so its composition and the App controller exist before
     * any test body runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val ctl = (activity.application as App).ctl

    /**
     * Runs after every test, including those that never connected, so the controller is left
     * disconnected.
     */
    @After
    fun stop() = ctl.disconnect()
    /**
     * Settles the composition before returning, so the first find sees the rendered screen.
     */
    private fun ui() = SceneDriver(content = activity.composeContent!!).settle()
    /**
     * Each pair is a label and the text that must come right after it in the screen's text order.
     * findByText fails first if the label itself is missing.
     */
    private fun SceneDriver.follows(vararg pairs: Pair<String, String>) =
        pairs.forEach { (a, b) -> findByText(a); assertTrue("$a → $b", texts().windowed(2).contains(listOf(a, b))) }

    @Test
    fun labSummaryCommandsExplorerAndTypes() = ui().use { ui ->
        ui.click("Simulateur").waitText("En ligne").click("Plus").click("Labo de recherche")
        // 27 read-only, 0 blocked and 10 other commands add up to the 37 known ones.
        ui.follows("Commandes connues" to "37", "Lecture seule (explorateur)" to "27", "Bloquées par l'appli" to "0",
            "Autres commandes" to "10", "dish (11)" to "20  dish_activate_rssi_scan", "16  reboot" to "commande",
            "22  time" to "lecture", "Request" to "  37 champs")
        // A read command goes through, and its decoded value appears on screen.
        ui.type("Commande à lire", "get_location").click("Lire").waitText("  3.50000")
        // A non-read command is refused, with the same message rawRead raises.
        ui.type("Commande à lire", "reboot").click("Lire")
            .waitText("« reboot » n'est pas une commande de lecture : bloquée par l'appli.")
        // Only the prefix is checked, since the type count follows it.
        assertTrue(ui.existsContaining("Types du schéma ("))
    }

    @Test
    fun rawReadRefusesNonReadsBeforeAnyCall() {
        // Both a plain command and a setter must be refused.
        for (f in listOf("reboot", "dish_set_config")) {
            // Nothing is connected here, so getting the refusal message shows the command is
            // classified before any connection check or call.
            val e = runCatching { runBlocking { ctl.rawRead(f) } }.exceptionOrNull()
            assertEquals("« $f » n'est pas une commande de lecture : bloquée par l'appli.", (e as StarlinkException).message)
        }
        // A genuine read passes the check and only then fails on the missing connection.
        assertEquals("Non connecté", runCatching { runBlocking { ctl.rawRead("time") } }.exceptionOrNull()?.message)
    }

    @Test
    fun advancedSpeedTestRssiScanReadsAndBinaryView() = DishServer(ctl.schema).use { srv ->
        ui().use { ui ->
            ctl.dishHost = "127.0.0.1"; ctl.routerHost = "localhost"; ctl.connect()
            ui.click("Plus").click("Recherche avancée").waitText("Vue binaire")
            // Three actions are started back to back; the wait is for the empty result "(vide)".
            ui.click("Lancer le test de débit").click("Lancer le scan RSSI").click("Horloge interne").waitText("(vide)")
            // The binary view shows a hex dump and the wire-level decoding of the same reply.
            ui.click("Vue binaire").waitTextContaining("0000  0a 00 ").waitText("  délimité, 0 o = \"\"")
            // Longer waits give time for the scan result and for the speed test to return to its
            // start button.
            ui.waitText("Résultat vide.", 8_000).waitText("Lancer le test de débit", 10_000).waitText("down_mbps")
            // get_status and get_history are left out, so only the screen's own commands remain.
            val cmds = srv.commands(DishServer.DISH_GRPC).filter { it != "get_status" && it != "get_history" }
            assertEquals(listOf("dish_activate_rssi_scan", "dish_get_rssi_scan_result", "get_speedtest_status", "start_speedtest", "time"), cmds.distinct().sorted())
            // Activation must come before the result read. The speed-test status must be read
            // between 3 and 5 times, a range that allows for timing.
            assertTrue(cmds.indexOf("dish_activate_rssi_scan") < cmds.indexOf("dish_get_rssi_scan_result") && cmds.count { it == "get_speedtest_status" } in 3..5)
        }
    }
}
