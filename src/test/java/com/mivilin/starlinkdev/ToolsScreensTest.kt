/*
 * Robolectric tests of the tools under Plus: the session recorder and its CSV export, the loopback
 * JSON API, settings with the background monitor service, the sources link, and the about screen.
 * Each test starts from a fresh activity, goes online with the simulator and opens Plus through
 * ui(), and disconnects at the end.
 */
package com.mivilin.starlinkdev

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import host.SceneDriver
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** Plus → recorder, local API, settings with the background monitor, sources and about. */
@RunWith(RobolectricTestRunner::class)
class ToolsScreensTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val ctl = (activity.application as App).ctl

    @After
    fun stop() = ctl.disconnect()
    private fun ui() = SceneDriver(content = activity.composeContent!!).settle().click("Simulateur").waitText("En ligne").click("Plus")
    /**
     * A row's label and value are consecutive texts, so the value is the next entry; a missing
     * label gives index -1 and returns the first text instead.
     */
    private fun SceneDriver.shows(k: String) = texts().let { it[it.indexOf(k) + 1] }

    @Test
    fun recorderAddsARowPerPollAndExportsTheCsv() = ui().use { ui ->
        ui.click("Enregistreur de session").click("Démarrer l'enregistrement").waitFor { ctl.recorder.rows.value >= 2 }
        ui.click("Arrêter l'enregistrement")
        val rows = ctl.recorder.rows.value
        // Recording while stopped must not add a row, so the count on screen stays at the value
        // read after stopping.
        ctl.recorder.record(ctl.status.value!!) // stopped: no row
        assertEquals(rows.toString(), ui.settle().shows("Lignes enregistrées"))
        ui.click("Exporter le CSV")
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.mivilin.starlinkdev.files/recordings/session.csv", uri.toString())
        // With no projection, a FileProvider query returns display name and size, so column 1 is
        // the size and must match the file.
        activity.contentResolver.query(uri, null, null, null, null)!!.use { it.moveToFirst(); assertEquals(ctl.recorder.file.length(), it.getLong(1)) }
        val csv = ctl.recorder.file.readLines()
        assertEquals("time,down_mbps,up_mbps,latency_ms,drop_rate,obstructed,outage_cause", csv[0])
        assertEquals(rows, csv.size - 1)
        // Expects a 19-character timestamp, four numbers, a boolean, and a cause that may be
        // empty.
        assertTrue(csv[1], Regex("[-\\d: ]{19},[\\d.]+,[\\d.]+,[\\d.]+,[\\d.]+,(true|false),\\w*").matches(csv[1]))
    }

    @Test
    fun devApiServesStatusJsonOverASocket() = ui().use { ui ->
        val taken = runCatching { ServerSocket(8732, 1, InetAddress.getByName("127.0.0.1")) }.getOrNull()
        ui.click("API locale (développeurs)").click("Activer").waitText("En écoute")
        val port = ctl.devApi.port.value
        assertNotEquals(8732, port)
        assertEquals(port.toString(), ui.shows("Port"))
        // Sends a raw HTTP/1.1 GET and parses the body after the blank line as JSON; readText only
        // returns once the server closes the socket.
        fun get(path: String) = Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write("GET $path HTTP/1.1\r\n\r\n".toByteArray())
            JSONObject(s.getInputStream().reader().readText().substringAfter("\r\n\r\n"))
        }
        // Waits until the router has been polled and the API includes it.
        ui.waitFor { ctl.router.value != null && get("/status").has("router") }
        val st = get("/status")
        assertEquals(ctl.status.value!!.hardware, st.getJSONObject("dish").getString("hardware"))
        assertEquals("203.0.113.27", st.getJSONObject("router").getString("public_ip"))
        assertEquals("/status", get("/").getJSONArray("endpoints").getString(0))
        ui.waitFor { ui.shows("Requêtes servies") == ctl.devApi.requests.value.toString() }
        ui.click("Activer").waitText("Arrêtée")
        taken?.close()
        // Once switched off, the port refuses connections.
        assertTrue(runCatching { Socket("127.0.0.1", port) }.isFailure)
    }

    @Test
    fun settingsSaveReconnectAndMonitorServiceNotifiesOutages() = ui().use { ui ->
        ui.click("Réglages").type("Antenne Dishy", "10.0.0.9").type("Routeur", "10.0.0.1").setProgress(0, 3f)
        // This click turns notifications off, which the saved false confirms.
        ui.click("Notifications de coupure").click("Enregistrer et reconnecter").waitText("✓ Enregistré")
        val p = activity.getSharedPreferences("starlinkdev", Context.MODE_PRIVATE)
        assertEquals(listOf("10.0.0.9", "10.0.0.1", 3, false), listOf(p.getString("dishHost", ""), p.getString("routerHost", ""), p.getInt("refreshSec", 0), p.getBoolean("notify", true)))
        // One "Mode simulation activé" event comes from ui() and the second from the reconnect;
        // only then is the monitor switched on.
        ui.waitFor { ctl.events.value.count { it.text == "Mode simulation activé" } == 2 }.click("Activer")
        val start = shadowOf(activity.application).nextStartedService
        assertEquals(MonitorService::class.java.name, start.component!!.className)
        // Notifications were saved off above, so they are turned back on for the outage check.
        ctl.notify = true
        val svc = Robolectric.buildService(MonitorService::class.java, start).create().startCommand(0, 1)
        assertTrue(shadowOf(svc.get()).isLastForegroundNotificationAttached)
        runBlocking { ctl.stow(false) }
        val nm = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // Stowing must lead the running service to post "Coupure : STOWED" within 15 seconds.
        ui.waitFor(15_000) { nm.allNotifications.any { it.extras.getCharSequence("android.text") == "Coupure : STOWED" } }
        ui.click("Activer")
        val stop = shadowOf(activity.application).nextStartedService
        assertEquals(MonitorService.ACTION_STOP, stop.action)
        // Passing the stop intent to the service must make it stop itself.
        svc.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        svc.destroy()
        ui.click("Se déconnecter et oublier les adresses")
        // Forgetting the addresses leaves the connection Idle.
        assertEquals(Conn.Idle, ctl.conn.value)
    }

    @Test
    fun sourcesOpenTheProjectPageAndAboutShowsItsPanels() = ui().use { ui ->
        ui.click("Sources open source").click("Ouvrir le projet")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://github.com/contrib-alpha/starlink-grpc-tools", view.action to view.dataString)
        ui.click("Retour").click("À propos et sécurité")
        assertTrue(listOf("Starlink Dev 1.0.0", "Comment ça marche", "Ce que l'appli refuse de faire").all(ui::exists))
    }
}
